package org.ixretia.wasp.admin;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * The repository of deployed service packages (registered in the Context under this interface's name).
 */
public interface PackageRepository {

    /** The packages deployed in the context. */
    PackageInfo[] getPackages(String context);

    PackageInfo[] getAllPackages();

    /** The deployment descriptor of the package. */
    DeploymentDescriptor getPackageDDAsObject(Package pckg) throws PackageException;

    /** The folder or jar the package was installed from, or null when it is not installed. */
    java.io.File getPackageSource(Package pckg);

    /** Installs the package jar in the context; a disabled package's endpoints are disabled. */
    Package installPackage(String context, boolean disabled, java.io.File jar) throws PackageException;

    /** Installs the package jar again in place of the installed one. */
    Package reinstallPackage(String context, boolean disabled, java.io.File jar, boolean force) throws PackageException;

    /** Uninstalls the package (hot: the hot deployer found it gone). */
    void uninstallPackage(Package pckg, boolean hot, boolean force) throws PackageException;
}
