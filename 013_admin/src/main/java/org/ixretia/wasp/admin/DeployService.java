package org.ixretia.wasp.admin;

/**
 * The deployment service of a server, as the console's application tasks call it.
 */
public interface DeployService {
    /**
     * @return the packages deployed on the server
     */
    PackageInfo[] getAllPackages();
}
