/*
 * Watches the package repository's application directory for deployable packages and keeps the
 * repository in step with it: packages that vanished are uninstalled, new ones are installed and
 * changed ones are reinstalled. A package is either a directory holding the deployment descriptor
 * or a JAR containing WASP-INF/package.xml. load creates the maps and reads the scan period, the
 * master switch and the per-context and per-package switches; init fetches the repository and
 * schedules a TimerTask. Every change to the period or the switch cancels that task and schedules
 * a new one. Each scan snapshots the repository's packages, walks the directory tree, runs
 * undeploy before deploy and redeploy, and then clears its per-scan state.
 */
package com.ixretia.wasp.admin.hotdeploy;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.ixretia.wasp.admin.PackageHelper;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.JarFile;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.hotdeploy.HotDeployer;

public class HotDeployerImpl implements Module, HotDeployer,
        PropertyChangeListener {

    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.hotdeploy.HotDeployerImpl");

    private Configurable config;

    /**
     * Interval in milliseconds, used by updateScanner as both the first delay and the repeat
     * period; a value of zero or less leaves the task unscheduled.
     */
    private long scanPeriod = 5000;

    /**
     * Master switch: checked when the task is scheduled and again at the start of every timer run.
     */
    private boolean enable = true;

    private PackageRepositoryImpl pckgRep;

    private HotDeployerScanner scanner;

    private File appDir;

    /**
     * Context path to Boolean; paths use '/' and are relative to the application directory, with
     * "" for the root. A "contexts" property change rebuilds this map completely.
     */
    private Map confContexts;

    /**
     * Package path (context path plus directory or JAR file name) to Boolean; an entry here
     * overrides any inherited context setting.
     */
    private Map confPackages;

    /**
     * Names of packages found during the current scan; performUndeploy reads it and then clears
     * it.
     */
    private Set checkedPackages;

    /**
     * Filled by the resolve methods while scanDir runs; performDeployAndRedeploy works through it
     * and then clears it.
     */
    private ArrayList toDeployAndRedeploy;

    /**
     * Snapshot of the repository's packages, keyed by package path, valid for a single scan only;
     * the finally block in scan empties it.
     */
    private Map pckgRepPackages;

    /**
     * One pending install: the context path without a trailing slash, the JAR or directory to
     * install, and redeploy set when the repository already holds the package.
     */
    static class DeploymentInfo {

        public DeploymentInfo(String context, File source, boolean redeploy) {
            this.context = context;
            this.source = source;
            this.redeploy = redeploy;
        }

        public String context;

        public File source;

        public boolean redeploy;
    }

    /**
     * The maps are created before loadConfiguration because it writes into them. The listener is
     * added afterwards, so the starting values come from the narrowed config and not from change
     * events.
     */
    public void load(Configurable config) throws WaspInternalException {
        InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.admin.hotdeploy.HotDeployer", this);

        confContexts = new HashMap();
        confPackages = new HashMap();
        pckgRepPackages = new HashMap();
        checkedPackages = new HashSet();
        toDeployAndRedeploy = new ArrayList();
        loadConfiguration(config);
        config.addPropertyChangeListener(this);
        this.config = config;
    }

    /**
     * Scheduling starts only here, after pckgRep and appDir are set, because scan locks on pckgRep
     * and reads appDir.
     */
    public void init() throws WaspInternalException {
        pckgRep = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
        appDir = pckgRep.getApplicationDirectory();
        updateScanner();
    }

    /**
     * The task is cancelled first so that no new scan starts while the maps are being cleared.
     */
    public void destroy() {
        if (scanner != null) scanner.cancel();
        confContexts.clear();
        confPackages.clear();
        toDeployAndRedeploy.clear();
        checkedPackages.clear();
        if (config != null) {
            config.removePropertyChangeListener(this);
            config = null;
        }
    }

    public long getScanPeriod() {
        return scanPeriod;
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
        updateScanner();
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        updateScanner();
    }

    /**
     * Nothing is rescheduled, because each scan reads the maps afresh. The method is synchronized
     * with scan, so a running scan never sees the change halfway through.
     */
    public synchronized void setContextEnable(String context, boolean enable) {
        confContexts.put(context, new Boolean(enable));
    }

    public synchronized void setPackageEnable(String aPackage, boolean enable) {
        confPackages.put(aPackage, new Boolean(enable));
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so a fresh one is always made. It is
     * created even when it is not scheduled (disabled, period of zero or less, or no Timer
     * registered). For example, with period 5000 the first run comes after 5 s and later runs
     * follow every 5 s.
     */
    private void updateScanner() {
        if (scanner != null) {
            scanner.cancel();
            scanner = null;
        }
        scanner = new HotDeployerScanner();
        Timer timer = (Timer) Context.getInstance("java.util.Timer");
        if (timer != null && scanPeriod > 0 && enable) timer.schedule(scanner, scanPeriod, scanPeriod);
    }

    /**
     * Locks this against switch changes from setters and property events, and locks the repository
     * against other installs. Undeploy runs before install, so removed packages are gone before
     * the new batch is resolved.
     */
    public synchronized void scan() {
        synchronized (pckgRep) {
            try {
                pckgRepPackages.putAll(pckgRep.getPackagesMap());
                scanDir(appDir, "");
                performUndeploy();
                performDeployAndRedeploy();
            } finally {
                pckgRepPackages.clear();
            }
        }
    }

    /**
     * Recursive walk in which context is the relative path with a trailing separator, "" at the
     * root. Example: for appDir/a/b/pkg.jar, the call with "a/b/" computes contextWithoutSlash
     * "a/b" and the package name "a/b/pkg.jar".
     */
    private void scanDir(File dir, String context) {
        // Turns platform separators into '/', so the names match configuration keys and repository
        // keys.
        String contextWithSlashes = context.replace(File.separatorChar, '/');
        String contextWithoutSlash = contextWithSlashes;
        if (contextWithoutSlash.length() > 0)
            if (contextWithoutSlash.charAt(contextWithoutSlash.length() - 1) == '/')
                contextWithoutSlash = contextWithoutSlash.substring(0, contextWithoutSlash.length() - 1);

        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a directory or on an I/O error; that
        // subtree is skipped.
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName();

            if (file.isDirectory()) {
                // A directory holding the descriptor is an exploded package and is not searched
                // further; any other directory is a nested context.
                File ddFile = new File(file, PackageHelper.DD_FILE_PATH);
                if (ddFile.exists()) {
                    String newPckg = contextWithSlashes + name;
                    if (isPackageEnable(newPckg)) {
                        try {
                            resolvePackageFromDir(contextWithoutSlash, newPckg, file);
                        } catch (PackageException e) {
                            cat.error("Error resolving package: " + file, e);
                        }
                    }
                } else {
                    String newContext = contextWithSlashes + name;
                    // checkChilds is true, so a disabled context is still searched when something
                    // below it is enabled.
                    if (isContextEnableInternal(newContext, true)) scanDir(file, newContext + File.separator);
                }
            } else {
                if (name.endsWith(".jar")) {
                    try {
                        JarFile jar = new JarFile(file);
                        if (jar.getJarEntry("WASP-INF/package.xml") != null) {
                            jar.close();
                            // JAR package names keep the .jar extension, so a configuration key
                            // must include it.
                            String newPckg = contextWithSlashes + file.getName();
                            if (isPackageEnable(newPckg)) {
                                resolvePackageFromJar(contextWithoutSlash, newPckg, file);
                            }
                        } else {
                            jar.close();
                        }
                    } catch (IOException e) {
                        cat.error("Error when accessing JAR file " + file, e);
                    } catch (PackageException e) {
                        cat.error("Error when resoling package: " + file, e);
                    }
                }
            }
        }
    }

    /**
     * The name is recorded even when nothing changed, so performUndeploy keeps the package. A
     * redeploy is queued only when the JAR's modification time is newer than the timestamp stored
     * in the repository; an unknown name is queued as a new install.
     */
    private void resolvePackageFromJar(String context, String name, File jar) throws PackageException {
        try {
            checkedPackages.add(name);
            PackageInfo packageInfo = (PackageInfo) pckgRepPackages.get(name);
            if (packageInfo != null) {
                if (jar.lastModified() > packageInfo.timestamp) {
                    toDeployAndRedeploy.add(new DeploymentInfo(context, jar, true));
                }
            } else {
                toDeployAndRedeploy.add(new DeploymentInfo(context, jar, false));
            }
        } catch (Exception e) {
            throw new PackageException(e);
        }
    }

    /**
     * Only the descriptor's modification time is compared, so editing other files in the directory
     * does not trigger a redeploy.
     */
    private void resolvePackageFromDir(String context, String name, File dir) throws PackageException {
        try {
            File ddFile = new File(dir, PackageHelper.DD_FILE_PATH);
            checkedPackages.add(name);
            PackageInfo packageInfo = (PackageInfo) pckgRepPackages.get(name);
            if (packageInfo != null) {
                if (ddFile.lastModified() > packageInfo.timestamp) {
                    toDeployAndRedeploy.add(new DeploymentInfo(context, dir, true));
                }
            } else {
                toDeployAndRedeploy.add(new DeploymentInfo(context, dir, false));
            }
        } catch (Exception e) {
            throw new PackageException(e);
        }
    }

    /**
     * A package in the snapshot that this scan did not find is uninstalled, but only if its path
     * is enabled. Packages under disabled paths are left alone even when their files are gone.
     */
    private void performUndeploy() {
        for (Iterator iterator = pckgRepPackages.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String path = (String) entry.getKey();
            if (!checkedPackages.contains(path)) {
                if (isPackageEnable(path)) {
                    org.ixretia.wasp.admin.Package pckg = ((PackageInfo) entry.getValue()).pckg;
                    try {
                        pckgRep.uninstallPackage(pckg, true, false);
                    } catch (PackageException e) {
                        cat.error("Error when uninstalling package: " + pckg, e);
                    }
                }
            }
        }
        checkedPackages.clear();
    }

    /**
     * Each failed install is logged and the loop goes on. Dependencies are resolved once after the
     * whole batch, and only when at least one install was attempted.
     */
    private void performDeployAndRedeploy() {
        for (Iterator iterator = toDeployAndRedeploy.iterator(); iterator.hasNext();) {
            DeploymentInfo entry = (DeploymentInfo) iterator.next();
            try {
                pckgRep.reinstallPackageInternal(entry.context, false, entry.source, entry.redeploy, true, false, false);
            } catch (Exception e) {
                cat.error("Error when installing(reinstalling) package: " + entry.source, e);
            }
        }
        if (toDeployAndRedeploy.size() > 0) pckgRep.resolveDependencies();
        toDeployAndRedeploy.clear();
    }

    public boolean isContextEnable(String context) {
        return isContextEnableInternal(context, false);
    }

    /**
     * An explicit package entry wins. Otherwise the method strips one segment at a time and checks
     * each parent context. Example: "a/b/pkg.jar" checks confPackages, then confContexts for
     * "a/b", "a" and "". With no entry at all the result is false.
     */
    public boolean isPackageEnable(String pckg) {
        Boolean enable = (Boolean) confPackages.get(pckg);
        if (enable != null) return enable.booleanValue();
        String tmpContext = pckg;
        while (tmpContext.length() > 0) {
            int index = tmpContext.lastIndexOf("/");
            if (index != -1) tmpContext = tmpContext.substring(0, index);
            else tmpContext = "";
            enable = (Boolean) confContexts.get(tmpContext);
            if (enable != null) return enable.booleanValue();
        }
        return false;
    }

    /**
     * The context's own entry decides first. When it has none, inheritance starts at the parent,
     * so "a/b" checks "a" and then "". A true entry returns at once; a false entry returns false
     * unless checkChilds finds an enabled key below it.
     */
    private boolean isContextEnableInternal(String context, boolean checkChilds) {
        Boolean enable = (Boolean) confContexts.get(context);
        if (enable != null) {
            if (enable.booleanValue()) return true;

            // a disabled context still counts as enabled when a nested context or package is enabled
            if (checkChilds) {
                for (Iterator iterator = confContexts.keySet().iterator(); iterator.hasNext();) {
                    String c = (String) iterator.next();
                    // Children are found by plain string prefix on the key, and the context itself
                    // is excluded.
                    if (c.startsWith(context) && c.equals(context) == false) {
                        if (((Boolean) confContexts.get(c)).booleanValue())
                            return true;
                    }
                }
                for (Iterator iterator = confPackages.keySet().iterator(); iterator.hasNext();) {
                    String c = (String) iterator.next();
                    if (c.startsWith(context) && c.equals(context) == false) {
                        if (((Boolean) confPackages.get(c)).booleanValue())
                            return true;
                    }
                }
            }
            return false;
        }
        String tmpContext = context;
        while (tmpContext.length() > 0) {
            int index = tmpContext.lastIndexOf("/");
            if (index != -1) tmpContext = tmpContext.substring(0, index);
            else tmpContext = "";
            enable = (Boolean) confContexts.get(tmpContext);
            if (enable != null) return enable.booleanValue();
        }
        return false;
    }

    /**
     * Scan period and the switch are read inside separate try blocks, so a value that is missing
     * or fails keeps the field's default (5000 and true). Contexts and packages are added to the
     * maps without clearing them first.
     */
    private void loadConfiguration(Configurable config) {
        HotDeployerConfig hotDeployerConfig = (HotDeployerConfig) config.narrow(HotDeployerConfig.class);

        try {
            scanPeriod = hotDeployerConfig.getScanPeriod();
        } catch (Exception e) {
        }
        try {
            enable = hotDeployerConfig.isEnable();
        } catch (Exception e) {
        }
        HotDeployerConfig.Context[] contexts = hotDeployerConfig.getContexts();
        if (contexts != null) {
            for (int i = 0; i < contexts.length; i++) {
                HotDeployerConfig.Context aContext = contexts[i];
                String name = aContext.getName();
                confContexts.put(name, new Boolean(aContext.isEnable()));
            }
        }

        HotDeployerConfig.Package packages[] = hotDeployerConfig.getPackages();
        if (packages != null) {
            for (int i = 0; i < packages.length; i++) {
                HotDeployerConfig.Package aPackage = packages[i];
                String name = aPackage.getName();
                confPackages.put(name, new Boolean(aPackage.isEnable()));
            }
        }
    }

    /**
     * Period and switch events reschedule the task. Context and package events replace their whole
     * map while holding the lock on this, so a running scan never sees a half-built map. Events
     * with a null new value are ignored and the earlier settings stay.
     */
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("scanPeriod") && event.getNewValue() != null) {
            scanPeriod = ((Long) event.getNewValue()).longValue();
            updateScanner();
        }
        if (event.getPropertyName().equals("enable") && event.getNewValue() != null) {
            enable = ((Boolean) event.getNewValue()).booleanValue();
            updateScanner();
        }
        synchronized (this) {
        if (event.getPropertyName().equals("contexts") && event.getNewValue() != null) {
            confContexts.clear();
            HotDeployerConfig.Context contexts[] = (HotDeployerConfig.Context[]) event.getNewValue();
            if (contexts != null) {
                for (int i = 0; i < contexts.length; i++) {
                    HotDeployerConfig.Context aContext = contexts[i];
                    String name = aContext.getName();
                    confContexts.put(name, new Boolean(aContext.isEnable()));
                }
            }
        }

        if (event.getPropertyName().equals("packages") && event.getNewValue() != null) {
            confPackages.clear();
            HotDeployerConfig.Package packages[] = (HotDeployerConfig.Package[]) event.getNewValue();
            if (packages != null) {
                for (int i = 0; i < packages.length; i++) {
                    HotDeployerConfig.Package aPackage = packages[i];
                    String name = aPackage.getName();
                    confPackages.put(name, new Boolean(aPackage.isEnable()));
                }
            }
        }
        }
    }

    /**
     * The task checks the switch again, because a task already scheduled keeps running after the
     * field changes. Exceptions are caught and logged, since an exception escaping a
     * java.util.Timer task ends the timer's thread.
     */
    private class HotDeployerScanner extends TimerTask {

        public void run() {
            if (enable) {
                performScan();
            }
        }

        private void performScan() {
            try {
                scan();
            } catch (Exception e) {
                cat.error("Error during scanning", e);
            }
        }
    }
}
