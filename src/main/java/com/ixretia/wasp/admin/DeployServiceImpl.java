/*
 * Serves administration requests over a package repository that is looked up anew from the Context
 * registry on every call, so no repository reference is kept between calls. Lookups by package
 * first narrow to one context and then match namespace and name, with null and "" treated as
 * equal. Reads go through the package source the repository reports, which is either a folder or a
 * jar, and a package folder is packed into an in-memory jar on request. Deploy and redeploy copy
 * the uploaded jar to a temporary file, hand that file to the repository, and delete it
 * afterwards.
 */
package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;

/**
 * The deployment service over the server's package repository: lists the packages by context, hands out their
 * descriptors and jars, deploys, redeploys and undeploys package jars.
 */
public class DeployServiceImpl implements DeployService {
    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.DeployServiceImpl");

    protected PackageRepository getPackageRepository() {
        return (PackageRepository) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
    }

    public PackageInfo[] getAllPackages() {
        return getPackageRepository().getAllPackages();
    }

    public PackageInfo[] getPackages(String context) {
        return getPackageRepository().getPackages(context);
    }

    /** The default context "" and the contexts of the deployed packages, sorted. */
    public String[] getContexts() {
        // A TreeSet both drops duplicate contexts and sorts them, and "" always sorts first, so
        // the default context leads: {"b", "", "a"} gives ["", "a", "b"].
        Set contexts = new TreeSet();
        contexts.add("");
        PackageInfo[] packages = getAllPackages();
        for (int i = 0; i < packages.length; i++)
            if (packages[i].pckg.context != null) contexts.add(packages[i].pckg.context);
        return (String[]) contexts.toArray(new String[0]);
    }

    public PackageInfo getPackage(Package pckg) {
        // A null package finds nothing. Otherwise only packages of the same context are scanned,
        // and the first one whose namespace and name match by same is returned.
        if (pckg == null) return null;
        PackageInfo[] packages = getPackages(pckg.context);
        for (int i = 0; i < packages.length; i++)
            if (same(packages[i].pckg.targetNamespace, pckg.targetNamespace) && same(packages[i].pckg.name, pckg.name))
                return packages[i];
        return null;
    }

    public PackageInfo findPackage(String targetNamespace, String name, String context) {
        return getPackage(new Package(context, targetNamespace, name));
    }

    /** The package's descriptor as it was deployed (every namespace gets the same document). */
    public void getPackageDD(Package pckg, MessageAttachment dd, String ddNamespace) throws PackageException {
        File source = source(pckg);
        try {
            if (source.isDirectory()) {
                dd.setData(new ByteArrayInputStream(Files.readAllBytes(new File(source, PackageHelper.DD_FILE_PATH).toPath())));
            } else {
                // For a jar without the descriptor entry, getJarEntry returns null and
                // getInputStream then throws NullPointerException, which the catch below reports
                // as a PackageException like any read failure.
                try (JarFile jar = new JarFile(source); InputStream in = jar.getInputStream(jar.getJarEntry(PackageHelper.DD_FILE_PATH))) {
                    dd.setData(new ByteArrayInputStream(in.readAllBytes()));
                }
            }
        } catch (IOException | NullPointerException e) {
            throw new PackageException("Unable to read the deployment descriptor of " + pckg, e);
        }
    }

    /** The package's jar (a package folder is packed into one). */
    public void getPackage(Package pckg, MessageAttachment jar) throws PackageException {
        File source = source(pckg);
        try {
            if (source.isFile()) {
                // A jar source is handed over as an open file stream without being read here; only
                // a folder source is packed.
                jar.setData(new FileInputStream(source));
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (JarOutputStream out = new JarOutputStream(bytes)) {
                Path root = source.toPath();
                // Paths are sorted so the entry order is the same on every call. Directories get
                // no entries of their own, and each file is named by its path relative to the
                // folder with '/' separators, so <folder>/WASP-INF/package.xml becomes
                // WASP-INF/package.xml.
                for (Path p : (Iterable<Path>) Files.walk(root).sorted()::iterator) {
                    if (Files.isDirectory(p)) continue;
                    out.putNextEntry(new JarEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                    out.write(Files.readAllBytes(p));
                    out.closeEntry();
                }
            }
            // The whole jar is built in memory before it is attached, so its size is bounded by
            // the heap.
            jar.setData(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (IOException e) {
            throw new PackageException("Unable to read package " + pckg, e);
        }
    }

    public Package deployPackage(String context, boolean disabled, MessageAttachment jar) throws PackageException {
        return deploy(context, disabled, jar, false, false);
    }

    public Package redeployPackage(String context, boolean disabled, MessageAttachment jar, boolean force) throws PackageException {
        return deploy(context, disabled, jar, force, true);
    }

    public void undeployPackage(Package pckg, boolean force) throws PackageException {
        // The package is resolved first so the repository receives the stored package. Its
        // namespace or name may be null where the caller passed "", or the reverse. The log line
        // still names the caller's package.
        PackageInfo info = getPackage(pckg);
        if (info == null) throw new PackageException("No package " + pckg);
        getPackageRepository().uninstallPackage(info.pckg, false, force);
        cat.info("Package undeployed: " + encodePackageName(pckg));
    }

    /** The jar is stored in a temporary file while the repository installs it. */
    private Package deploy(String context, boolean disabled, MessageAttachment jar, boolean force, boolean redeploy)
            throws PackageException {
        File file = null;
        try {
            // A missing attachment, or one without data, is rejected before any temporary file is
            // created.
            if (jar == null || jar.getData() == null) throw new PackageException("No package jar");
            file = File.createTempFile("wasp_install_", ".jar");
            Files.copy(jar.getData(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // A null context is deployed into the default context "", and only a redeploy passes
            // the force flag on.
            Package pckg = redeploy ? getPackageRepository().reinstallPackage(context == null ? "" : context, disabled, file, force)
                : getPackageRepository().installPackage(context == null ? "" : context, disabled, file);
            cat.info("Package deployed: " + encodePackageName(pckg));
            return pckg;
        } catch (IOException e) {
            throw new PackageException("Unable to store the package jar", e);
        } finally {
            // The temporary copy is removed whether installation succeeds or throws.
            if (file != null) file.delete();
        }
    }

    private File source(Package pckg) throws PackageException {
        File source = getPackageRepository().getPackageSource(pckg);
        if (source == null) throw new PackageException("No package " + pckg);
        return source;
    }

    protected String encodePackageName(Package pckg) {
        return DescriptorConverter.encodeName(pckg.context, pckg.targetNamespace, pckg.name);
    }

    private static boolean same(String a, String b) {
        // This is an exact match, except that null and "" count as equal: same(null, "") and
        // same("", null) are true, while same(null, "a") is false.
        return a == null ? b == null || b.length() == 0 : a.equals(b) || (a.length() == 0 && b == null);
    }
}
