// Stand-in for the server core's repository of deployed service packages (registered in the Context as
// "org.ixretia.wasp.admin.PackageRepository"). A package is a folder or jar under the application folder
// (<server home>/app) holding WASP-INF/package.xml; installing records it under its path in that folder,
// named by the descriptor's name and targetNamespace attributes (else its file name). An installed package runs: each
// service endpoint of its descriptor (BuilderImpl) is published at "/<context>/<path>" with a new object of its service
// instance's class, loaded from the package (its root, WASP-INF/classes and WASP-INF/lib/*.jar); uninstalling
// unpublishes them. Installing a jar (installPackage) copies it into the context's folder of the application folder,
// uninstalling a package that way (not hot) deletes it there.
package com.ixretia.wasp.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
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
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.webservice.Registry;
import org.w3c.dom.Element;

public class PackageRepositoryImpl implements PackageRepository {
    /** The installed packages by their path in the application folder (e.g. "ctx/app.jar"). */
    private final Map<String, PackageInfo> packages = new LinkedHashMap<>();
    /** The folder or jar of each installed package, and the endpoint paths it published, by its path. */
    private final Map<String, File> sources = new LinkedHashMap<>();
    private final Map<String, List<String>> published = new LinkedHashMap<>();

    public File getApplicationDirectory() {
        try {
            return new File(new File(new URL(Wasp.getWaspLocation()).toURI()), "app");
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

    public synchronized DeploymentDescriptor getPackageDDAsObject(Package pckg) throws PackageException {
        String path = pathOf(pckg);
        if (path == null) throw new PackageException("No package " + pckg);
        return dd(sources.get(path));
    }

    /** The folder or jar the package was installed from, or null. */
    public synchronized File getPackageSource(Package pckg) {
        String path = pathOf(pckg);
        return path == null ? null : sources.get(path);
    }

    /** Copies the jar into the context's folder (named by the descriptor's name) and installs it there. */
    public Package installPackage(String context, boolean disabled, File jar) throws PackageException {
        return copyAndInstall(context, disabled, jar, false);
    }

    /** Installs the jar again in place of the installed package of its name. */
    public Package reinstallPackage(String context, boolean disabled, File jar, boolean force) throws PackageException {
        return copyAndInstall(context, disabled, jar, true);
    }

    private synchronized Package copyAndInstall(String context, boolean disabled, File jar, boolean redeploy) throws PackageException {
        Element dd = descriptor(jar);
        String name = attribute(dd, "name") != null ? attribute(dd, "name") : jar.getName().replaceAll("\\.jar$", "");
        File target = new File(new File(getApplicationDirectory(), context == null ? "" : context), name + ".jar");
        try {
            Files.createDirectories(target.getParentFile().toPath());
            if (!redeploy && target.exists()) throw new PackageException("Package already installed: " + target.getName());
            Files.copy(jar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new PackageException("Can not copy the package to " + target, e);
        }
        reinstallPackageInternal(context == null ? "" : context, true, target, redeploy, false, false, true);
        String path = pathOf(target);
        if (disabled) {
            for (String p : published.get(path)) Registry.getServiceEndpoint(p).getServiceInstance().disable();
        }
        return packages.get(path).pckg;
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
        info.version = attribute(dd, "version");
        org.ixretia.wasp.dd.Documentation documentation = dd(source).getDocumentation();
        if (documentation != null && documentation.getDisplayName() != null) info.displayName = documentation.getDisplayName();
        if (documentation != null) info.description = documentation.getDescription();
        info.timestamp = System.currentTimeMillis();
        if (packages.containsKey(path)) unpublish(path);
        packages.put(path, info);
        sources.put(path, source);
        publish(path, context, source);
    }

    /** Publishes the descriptor's service endpoints with objects of their classes from the package's class loader. */
    private void publish(String path, String context, File source) throws PackageException {
        List<String> paths = new ArrayList<>();
        published.put(path, paths);
        DeploymentDescriptor dd = dd(source);
        try {
            List<URL> urls = new ArrayList<>();
            urls.add(source.toURI().toURL());
            if (source.isDirectory()) {
                urls.add(new File(source, "WASP-INF/classes/").toURI().toURL());
                File[] libs = new File(source, "WASP-INF/lib").listFiles((d, n) -> n.endsWith(".jar"));
                for (int i = 0; libs != null && i < libs.length; i++) urls.add(libs[i].toURI().toURL());
            } else {
                urls.add(new URL("jar:" + source.toURI() + "!/WASP-INF/classes/"));
            }
            ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
            for (Iterator i = dd.getServiceEndpoints().values().iterator(); i.hasNext();) {
                ServiceEndpoint endpoint = (ServiceEndpoint) i.next();
                if (endpoint.getServiceInstance() == null || endpoint.getPath() == null) continue;
                String endpointPath = ("/" + context + "/" + endpoint.getPath()).replaceAll("/+", "/");
                Object service = Class.forName(endpoint.getServiceInstance().getImplementationClass(), true, loader)
                        .getDeclaredConstructor().newInstance();
                Registry.publish(endpointPath, service);
                paths.add(endpointPath);
            }
        } catch (Exception e) {
            unpublish(path);
            throw new PackageException("Can not run the services of package " + path + ": " + e, e);
        }
    }

    private void unpublish(String path) {
        List<String> paths = published.remove(path);
        for (int i = 0; paths != null && i < paths.size(); i++) {
            try {
                Registry.unpublish(paths.get(i));
            } catch (Exception e) {
                // already gone
            }
        }
    }

    private static DeploymentDescriptor dd(File source) throws PackageException {
        try {
            if (source.isDirectory()) {
                File file = new File(source, PackageHelper.DD_FILE_PATH);
                try (InputStream in = new FileInputStream(file)) {
                    return new com.ixretia.wasp.dd.BuilderImpl().read(file.getPath(), in);
                }
            }
            try (JarFile jar = new JarFile(source); InputStream in = jar.getInputStream(jar.getJarEntry(PackageHelper.DD_FILE_PATH))) {
                return new com.ixretia.wasp.dd.BuilderImpl().read("jar:" + source.toURI() + "!/" + PackageHelper.DD_FILE_PATH, in);
            }
        } catch (Exception e) {
            throw new PackageException("Unreadable deployment descriptor of " + source, e);
        }
    }

    private String pathOf(File source) {
        for (Map.Entry<String, File> e : sources.entrySet()) if (e.getValue().equals(source)) return e.getKey();
        return null;
    }

    /** The path of the package of that context, namespace and name. */
    private String pathOf(Package pckg) {
        for (Map.Entry<String, PackageInfo> e : packages.entrySet()) {
            Package p = e.getValue().pckg;
            if (p == pckg || (same(p.context, pckg.context) && same(p.targetNamespace, pckg.targetNamespace) && same(p.name, pckg.name)))
                return e.getKey();
        }
        return null;
    }

    public synchronized void uninstallPackage(Package pckg, boolean hot, boolean force) throws PackageException {
        String path = pathOf(pckg);
        if (path == null) throw new PackageException("No package " + pckg);
        unpublish(path);
        packages.remove(path);
        File source = sources.remove(path);
        if (!hot && source != null && source.isFile()) source.delete();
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
