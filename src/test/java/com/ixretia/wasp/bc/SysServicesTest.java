/*
 * Starts a server on port 0 from a temporary home holding copies of the server, database and
 * system-services settings, then looks up system services through SysServices by name and
 * interface version. The server's own version must give working proxies, and any other version
 * must fail with LookupException. The server is stopped once, after all tests.
 */
package com.ixretia.wasp.bc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.nio.file.Files;
import java.nio.file.Path;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.PingService;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.webservice.LookupException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** System services looked up by name and interface version from a running server. */
class SysServicesTest {
    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void theServersOwnVersionGoesThroughTheIdentityConvertorAndNoOtherVersionIsGiven() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml", "sysservices.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f));
        // Set before ServerStart.start, which comes next, so the start sees the temporary home.
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        String url = Wasp.getAbsolutePath("http", "/PingService/").replace("/PingService/", "");

        assertTrue(((PingService) SysServices.lookup(url, "Ping", "4.6")).isAlive());
        // only the identity convertor's settings name this service
        assertTrue(SysServices.lookup(url, "Policy Management", "4.6") instanceof PolicyManagement);
        // "4.0" is not the version that worked above, so the lookup must fail.
        assertThrows(LookupException.class, () -> SysServices.lookup(url, "Ping", "4.0"));
    }
}
