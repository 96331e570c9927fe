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
}
