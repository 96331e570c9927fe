package org.ixretia.wasp.admin;

import org.garnetor.wasp.types.MessageAttachment;

/**
 * The deployment service of a server: the packages deployed in its contexts, their descriptors and jars, deploying
 * and undeploying them.
 */
public interface DeployService {
    /**
     * @return the packages deployed on the server
     */
    PackageInfo[] getAllPackages();

    /**
     * @return the packages deployed in the context
     */
    PackageInfo[] getPackages(String context);

    /**
     * @return the contexts that hold packages ("" is the default context)
     */
    String[] getContexts();

    /**
     * @return the package, or null when it is not deployed
     */
    PackageInfo getPackage(Package pckg);

    /**
     * @return the package of that descriptor name and namespace in the context, or null
     */
    PackageInfo findPackage(String targetNamespace, String name, String context);

    /**
     * Puts the package's deployment descriptor into dd, in the format of ddNamespace (null: the package's own).
     */
    void getPackageDD(Package pckg, MessageAttachment dd, String ddNamespace) throws PackageException;

    /**
     * Puts the package's jar into jar.
     */
    void getPackage(Package pckg, MessageAttachment jar) throws PackageException;

    /**
     * Deploys the package jar into the context; a disabled package's services do not answer until enabled.
     */
    Package deployPackage(String context, boolean disabled, MessageAttachment jar) throws PackageException;

    /**
     * Deploys the package jar again in place of the deployed one.
     */
    Package redeployPackage(String context, boolean disabled, MessageAttachment jar, boolean force) throws PackageException;

    /**
     * Undeploys the package; force undeploys it even when other packages depend on it.
     */
    void undeployPackage(Package pckg, boolean force) throws PackageException;
}
