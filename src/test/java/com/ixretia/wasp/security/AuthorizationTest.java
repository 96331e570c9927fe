package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.admin.security.PolicyManagementImpl;
import com.ixretia.wasp.core.ServerStart;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An endpoint requiring authorization lets through the users the policy (conf/policy.xml) grants its operations. */
class AuthorizationTest {
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml", "policy.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</config>",
                "<ServiceBinding name=\"/hello\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders>"
                + "<authorizationRequired>true</authorizationRequired></ServiceBinding>"
                + "<user name=\"alice\"><password>a</password></user><user name=\"bob\"><password>b</password></user></config>"));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        HttpAuthTest.base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/hello", new HttpAuthTest.HelloImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    static String call(String user) throws Exception {
        HttpURLConnection c = HttpAuthTest.post("/hello", HttpAuthTest.basic(user));
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void grantedUsersAreLetThroughAndOthersRefusedUntilGrantedOrAfterRevoked() throws Exception {
        PolicyManagementImpl management = new PolicyManagementImpl();
        WSInvokePermission hello = new WSInvokePermission("/hello", "hello");
        assertTrue(call("alice:a").startsWith("500"), "nothing granted yet");
        assertTrue(management.addPermission(null, new WASPPrincipal("alice"), hello));
        assertFalse(management.addPermission(null, new WASPPrincipal("alice"), hello), "granted already");
        assertTrue(call("alice:a").startsWith("200"));
        String refused = call("bob:b");
        assertTrue(refused.startsWith("500") && refused.contains("AccessControlException") && refused.contains("bob"), refused);
        // bob through a role: every operation of the endpoint
        management.addPermissionToRole("callers", new WSInvokePermission("/hello", "*"));
        management.addPermission(null, new WASPPrincipal("bob"), new WASPRole("callers"));
        assertTrue(call("bob:b").startsWith("200"));
        assertTrue(management.removePermission(null, new WASPPrincipal("alice"), hello));
        assertTrue(call("alice:a").startsWith("500"));
        // the changes are stored in the policy file
        String stored = Files.readString(home.resolve("conf/policy.xml"));
        assertTrue(stored.contains("callers") && stored.contains("<principal>bob</principal>") && !stored.contains("<actions>hello</actions>"), stored);
        assertEquals(401, HttpAuthTest.post("/hello", null).getResponseCode());
    }
}
