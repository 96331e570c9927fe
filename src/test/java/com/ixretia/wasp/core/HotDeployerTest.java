/*
 * Drives the hot deployer of a started server directly: drop writes package folders with a
 * WASP-INF/package.xml under the scanned work folder, and each scan call syncs them into the
 * package repository. The test reads the repository's map to see installs, reinstalls after a
 * newer descriptor, and uninstalls once the descriptor is gone. The folder path under work becomes
 * the map key, and its first segment becomes the package's context, as ctx/shop shows.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.hotdeploy.HotDeployer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The hot deployer of the server start installs, reinstalls and uninstalls the packages of its folder. */
class HotDeployerTest {
    /**
     * The work folder of the temporary home, where drop places packages for the deployer to scan.
     */
    static Path app;

    @BeforeAll
    static void start() throws Exception {
        app = Http.home().resolve("work");
        ServerStart.start("http://localhost:0");
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /**
     * Creates the package folder and its descriptor with the given XML, replacing any earlier
     * descriptor, and returns the package folder.
     */
    static Path drop(String path, String dd) throws Exception {
        Path dir = app.resolve(path);
        Files.createDirectories(dir.resolve("WASP-INF"));
        Files.writeString(dir.resolve("WASP-INF/package.xml"), dd);
        return dir;
    }

    @Test
    void droppedPackagesAreDeployedRedeployedAndUndeployed() throws Exception {
        HotDeployer deployer = (HotDeployer) Context.getInstance("org.ixretia.wasp.admin.hotdeploy.HotDeployer");
        PackageRepositoryImpl repository = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
        Path shop = drop("ctx/shop", "<package name=\"shop\" targetNamespace=\"urn:shop\"/>");
        // With context "off" disabled, the package dropped under off/ must be skipped, which is
        // why the map holds exactly 1 entry.
        deployer.setContextEnable("off", false);
        drop("off/hidden", "<package/>");
        deployer.scan();
        Map packages = repository.getPackagesMap();
        assertEquals(1, packages.size());
        PackageInfo shopInfo = (PackageInfo) packages.get("ctx/shop");
        assertEquals("ctx", shopInfo.pckg.context);
        assertEquals("urn:shop", shopInfo.pckg.targetNamespace);
        // Pushing the modification time 2 seconds ahead makes the next scan see a newer descriptor
        // even where file times are coarse.
        assertTrue(shop.resolve("WASP-INF/package.xml").toFile().setLastModified(System.currentTimeMillis() + 2000));
        deployer.scan();
        assertTrue(((PackageInfo) repository.getPackagesMap().get("ctx/shop")).timestamp > shopInfo.timestamp);
        // Deleting only the descriptor is enough for the next scan to uninstall the package.
        Files.delete(shop.resolve("WASP-INF/package.xml"));
        deployer.scan();
        assertEquals(0, repository.getPackagesMap().size());
    }
}
