package org.ixretia.wasp.admin.hotdeploy;

/**
 * Deploys, redeploys and undeploys the service packages found in the server's application folder,
 * scanning it periodically (registered in the Context under this interface's name).
 */
public interface HotDeployer {

    long getScanPeriod();

    void setScanPeriod(long scanPeriod);

    boolean isEnable();

    void setEnable(boolean enable);

    /** Enables or disables deploying from a context (a subfolder path; "" is the folder itself). */
    void setContextEnable(String context, boolean enable);

    /** Enables or disables deploying a package (its path in the folder). */
    void setPackageEnable(String aPackage, boolean enable);

    boolean isContextEnable(String context);

    boolean isPackageEnable(String pckg);

    /** Scans the folder now. */
    void scan();
}
