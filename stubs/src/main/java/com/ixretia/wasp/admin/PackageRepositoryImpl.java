// Stand-in for the server core's repository of deployed service packages (registered in the Context as
// "org.ixretia.wasp.admin.PackageRepository"). A package is a folder or jar under the application folder
// (<server home>/work, where the installer looks for the packages of an installation of this version) holding WASP-INF/package.xml; installing records it under its path in that folder,
// named by the descriptor's name and targetNamespace attributes (else its file name). The services a
// descriptor describes are not published: that is the deployment core's work.
package com.ixretia.wasp.admin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.w3c.dom.Element;

public class PackageRepositoryImpl implements PackageRepository {
    /** The installed packages by their path in the application folder (e.g. "ctx/app.jar"). */
    private final Map<String, PackageInfo> packages = new LinkedHashMap<>();

    public File getApplicationDirectory() {
        try {
            return new File(new File(new URL(Wasp.getWaspLocation()).toURI()), "work");
        } catch (Exception e) {
            throw new IllegalStateException("server home " + Wasp.getWaspLocation(), e);
        }
    }

    public synchronized Map getPackagesMap() {
        return new LinkedHashMap<>(packages);
    }

    public synchronized PackageInfo[] getPackages(String context) {
        List<PackageInfo> ret = new ArrayList<>();
        for (PackageInfo p : packages.values())
            if (same(context, p.pckg.context)) ret.add(p);
        return ret.toArray(new PackageInfo[0]);
    }

    public synchronized PackageInfo[] getAllPackages() {
        return packages.values().toArray(new PackageInfo[0]);
    }

    /** Packages here carry no service descriptions. */
    public synchronized DeploymentDescriptor getPackageDDAsObject(Package pckg) throws PackageException {
        throw new PackageException("No deployment descriptor of " + pckg);
    }

    /** Installs (or, redeploying, replaces) the package of the folder or jar in the context. */
    public synchronized void reinstallPackageInternal(String context, boolean persistent, File source, boolean redeploy,
            boolean hot, boolean force, boolean check) throws PackageException {
        String path = (context.length() > 0 ? context + "/" : "") + source.getName();
        if (!redeploy && packages.containsKey(path)) throw new PackageException("Package already installed: " + path);
        Element dd = descriptor(source);
        PackageInfo info = new PackageInfo();
        info.pckg = new Package(context, attribute(dd, "targetNamespace"),
                attribute(dd, "name") != null ? attribute(dd, "name") : source.getName());
        info.displayName = info.pckg.name;
        info.timestamp = System.currentTimeMillis();
        packages.put(path, info);
    }

    public synchronized void uninstallPackage(Package pckg, boolean hot, boolean force) throws PackageException {
        for (Map.Entry<String, PackageInfo> e : packages.entrySet()) {
            if (e.getValue().pckg == pckg) {
                packages.remove(e.getKey());
                return;
            }
        }
        throw new PackageException("No package " + pckg);
    }

    /** Packages here depend on none. */
    public void resolveDependencies() {
    }

    private static Element descriptor(File source) throws PackageException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            if (source.isDirectory()) return f.newDocumentBuilder().parse(new File(source, PackageHelper.DD_FILE_PATH)).getDocumentElement();
            try (JarFile jar = new JarFile(source); InputStream in = jar.getInputStream(jar.getJarEntry(PackageHelper.DD_FILE_PATH))) {
                return f.newDocumentBuilder().parse(in).getDocumentElement();
            }
        } catch (Exception e) {
            throw new PackageException("Unreadable deployment descriptor of " + source, e);
        }
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
