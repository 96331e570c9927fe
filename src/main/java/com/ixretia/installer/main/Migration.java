/*
 * Finds every service package under the previous installation's working directory and runs the
 * migrate target of core/migrate_services.xml once for each package that is not a built-in one.
 * execute reads the old and new home directories from the properties passed to setProperties, so
 * that call must come first. It then walks the old tree with setPackageList, which collects into
 * listOfPackages each WASP-INF directory that holds a package.xml, and turns each collected path
 * into source path, context and package name parameters. Paths listed in the map built by
 * initializeMapOfSystemPackages are skipped, and so are packages whose context is "system".
 */
package com.ixretia.installer.main;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.IAction;
import com.ixretia.ifwk.ifaces.ICaller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Migrate services defined in 'app' directory. This action is used to migrate
 * services from old packages to new ones.
 */
public class Migration implements IAction {

    /**
     * Old working directory, made from older.wasp.home joined with migration.old.working.dir; it
     * is set on each execute and is the prefix stripped from every found path.
     */
    private String sourceDir = null;

    /**
     * Target work directory under wasp.home; it becomes the context when a package sits directly
     * in sourceDir.
     */
    private String destDir = null;

    /**
     * Absolute paths of the found WASP-INF directories, filled by setPackageList and read by
     * execute.
     */
    private ArrayList listOfPackages = new ArrayList();

    private Properties props = null;

    /**
     * Execute an action
     */
    public void execute(ICaller caller) throws IfwkException {
        // Cleared so that a second execute does not migrate packages found by the first one again.
        listOfPackages.clear();
        String oldWorkDir = props
                .getProperty("migration.old.working.dir");

        destDir = new String(props.getProperty("wasp.home")
                + File.separator + "work");

        sourceDir = new String(props
                .getProperty("older.wasp.home")
                + File.separator + oldWorkDir);

        // Built only after sourceDir is set, because its keys are full paths under sourceDir.
        Map systemPackages = initializeMapOfSystemPackages();

        // set list of packages
        setPackageList(new File(sourceDir));

        // migrate all services defined in 'app' directory
        Iterator i = listOfPackages.iterator();
        while (i.hasNext()) {
            String path = (String) i.next();
            // strip the source directory prefix and the trailing separator + "WASP-INF"
            String relPath = path.substring(sourceDir.length() + 1, path
                    .length() - 9);

            String packagePath = new String(sourceDir + File.separator
                    + relPath);

            String contextPath = new String(destDir + File.separator
                    + relPath);

            String packageName = relPath;

            // get package name and context
            if (packageName.lastIndexOf(File.separator) != -1) {
                packageName = relPath.substring(packageName
                        .lastIndexOf(File.separator) + 1);

                contextPath = relPath.substring(0, relPath
                        .lastIndexOf(File.separator));
            } else {
                contextPath = new String(destDir);
            }

            // add all parameters
            Properties params = new Properties();
            params.setProperty("migration.service.package", packagePath);
            params.setProperty("migration.service.context", contextPath);

            // Skips packages whose parent path is exactly system, before any lookup; a deeper
            // parent such as a/system does not match.
            if (contextPath.equals("system")) {
                continue;
            }

            // find if package is a system package
            String sname = (String) systemPackages.get(packagePath);
            // The lookup uses the full old path, so only the listed built-in locations stay
            // unmigrated; every other package gets the name parameter and one Ant run.
            if (sname == null) {
                // it is not system package
                params.setProperty("migration.service.package.name",
                        packageName);

                caller.executeAntScript("core" + File.separator
                        + "migrate_services.xml", "migrate", params);
            }
        }
    }

    /**
     * Set list of packages
     */
    private void setPackageList(File dir) {
        // Called recursively for every child, files included; for a file isDirectory is false and
        // the call does nothing.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // list() returns null when the directory cannot be read, and that subtree is then
            // silently skipped.
            if (children == null) {
                return;
            }

            for (int i = 0; i < children.length; i++) {
                // Get filename of file or directory
                String fileName = children[i];

                if (fileName.equals("package.xml")) {
                    // A package.xml counts only when its directory path ends with WASP-INF; the
                    // directory's children are searched either way.
                    if (dir.getAbsolutePath().endsWith("WASP-INF")) {
                        listOfPackages.add(dir.getAbsolutePath());
                    }
                }

                setPackageList(new File(dir, children[i]));
            }
        }
    }

    /**
     * Add paths of system packages to the list
     */
    private Map initializeMapOfSystemPackages() {
        HashMap list = new HashMap();

        list.put(new String(sourceDir + File.separator + "admin"
                + File.separator + "console"), new String("console"));
        list.put(new String(sourceDir + File.separator + "util"
                + File.separator + "FileSystemService"), new String(
                "FileSystemService"));
        list.put(new String(sourceDir + File.separator + "util"
                + File.separator + "WsDiscoveryService"), new String(
                "WsDiscoveryService"));
        list.put(new String(sourceDir + File.separator + "util"
                + File.separator + "WSDLCompilerService"), new String(
                "WSDLCompilerService"));
        list.put(new String(sourceDir + File.separator + "debuginterceptor"),
                new String("debuginterceptor"));
        list.put(new String(sourceDir + File.separator
                + "DefaultWASPSerialization"), new String(
                "DefaultWASPSerialization"));
        list.put(new String(sourceDir + File.separator
                + "FileSystemServiceClient"),
                new String("FileSystemServiceClient"));
        list.put(new String(sourceDir + File.separator + "OldAdminService"),
                new String("OldAdminService"));
        list.put(new String(sourceDir + File.separator + "OldDeployService"),
                new String("OldDeployService"));
        list.put(new String(sourceDir + File.separator + "soapdsigclient"),
                new String("soapdsigclient"));
        list.put(new String(sourceDir + File.separator + "soapdsigserver"),
                new String("soapdsigserver"));
        list.put(new String(sourceDir + File.separator
                + "WsDiscoveryServiceClient"), new String(
                "WsDiscoveryServiceClient"));
        list.put(new String(sourceDir + File.separator
                + "WSDLCompilerServiceClient"), new String(
                "WSDLCompilerServiceClient"));
        list.put(new String(sourceDir + File.separator + "xsltinterceptor"),
                new String("xsltinterceptor"));

        return list;
    }

    /**
     * Set installation properties
     */
    public void setProperties(Properties installProperties) {
        // Must be called before execute, since props starts null and execute reads all its paths
        // from it.
        props = installProperties;
    }

}
