package com.ixretia.wasp.admin.hotdeploy;

/**
 * The hot deployer's settings (<module name="HotDeployer">): the scan period (ms), whether it scans, and
 * the contexts and packages it deploys from.
 */
public interface HotDeployerConfig {

    long getScanPeriod();

    boolean isEnable();

    Context[] getContexts();

    Package[] getPackages();

    /** A context (subfolder path) of the application folder, enabled or not. */
    interface Context {
        String getName();

        boolean isEnable();
    }

    /** A package (path in the application folder), enabled or not. */
    interface Package {
        String getName();

        boolean isEnable();
    }
}
