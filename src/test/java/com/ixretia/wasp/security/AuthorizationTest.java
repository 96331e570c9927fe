/*
 * Starts one server for the whole class on a temporary home. Its security configuration requires
 * HTTP basic authentication on /hello, /admin/PolicyManagement and /later, requires authorization
 * only on the first two, and defines four users, root being given the admin role in the policy.
 * Each test changes grants through a PolicyManagement proxy authenticated as some user, then
 * checks what plain HTTP calls or further proxy calls are allowed. The tests share the one server
 * and its policy file, so a grant made in one test stays in place for the others.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.client.Current;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An endpoint requiring authorization lets through the users the policy (conf/policy.xml) grants its operations; an
 * admin grants and revokes them through the policy management service.
 */
class AuthorizationTest {
    /**
     * The server's home; the first test reads its conf/policy.xml back to check that the changes
     * were written there.
     */
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // A fresh temporary directory is used, so the copied configuration can be edited without
        // touching the shipped wasp/conf files.
        home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml", "policy.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        // The bindings and users are inserted just before the closing config tag. /later gets
        // authentication but no authorizationRequired element, so the third test can turn
        // authorization on while the server runs.
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</config>",
                "<ServiceBinding name=\"/hello\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders>"
                + "<authorizationRequired>true</authorizationRequired></ServiceBinding>"
                + "<ServiceBinding name=\"/admin/PolicyManagement\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders>"
                + "<authorizationRequired>true</authorizationRequired></ServiceBinding>"
                + "<ServiceBinding name=\"/later\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></ServiceBinding><user name=\"root\"><password>r</password></user>"
                + "<user name=\"alice\"><password>a</password></user><user name=\"bob\"><password>b</password></user><user name=\"carol\"><password>c</password></user></config>"));
        // root is an admin: the shipped role admin holds every permission
        Files.writeString(home.resolve("conf/policy.xml"), Files.readString(home.resolve("conf/policy.xml")).replace("</acl>",
                "<grant><principal>root</principal><permission><className>org.ixretia.security.perm.WASPRole</className><name>admin</name></permission></grant></acl>"));
        // The property is set before the start so that the server reads its configuration from
        // this home.
        System.setProperty("wasp.location", home.toString());
        // Port 0 lets the system choose a free port. The real address is therefore read only after
        // the start, on the next line.
        ServerStart.start("http://localhost:0");
        // HttpAuthTest's post helper builds its URLs from this shared static field, so it must be
        // set before any call.
        HttpAuthTest.base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/hello", new HttpAuthTest.HelloImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /**
     * Returns the status code and the body, for example "200 ..." or "500 ...". For a status of
     * 400 or more, HttpURLConnection.getInputStream throws, so the error stream is read instead.
     */
    static String call(String user) throws Exception {
        HttpURLConnection c = HttpAuthTest.post("/hello", HttpAuthTest.basic(user));
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The policy management service, called by the user over HTTP basic authentication. */
    static PolicyManagement management(String user, String password) throws Exception {
        // Each call builds its own client, so proxies for different users keep separate
        // credentials.
        ServiceClient client = ServiceClient.create(HttpAuthTest.base + "/admin/PolicyManagement");
        Current current = Current.getInstance();
        // Authenticates locally with the HttpBasic authenticator; the resulting credentials are
        // attached to the client's context below, so every proxy call carries them.
        AuthResult r = current.getAuthenticator("HttpBasic").authenticate(user, password.getBytes(StandardCharsets.UTF_8));
        Map params = new HashMap();
        params.put("WebServiceStub", client);
        current.setCurrentProvider("HttpBasic", params);
        client.getContextData().put("Stub.credentials", new Credentials[] {r.creds});
        return (PolicyManagement) client.createProxy(PolicyManagement.class);
    }

    @Test
    void grantedUsersAreLetThroughAndOthersRefusedUntilGrantedOrAfterRevoked() throws Exception {
        PolicyManagement management = management("root", "r");
        WSInvokePermission hello = new WSInvokePermission("/hello", "hello");
        // An authenticated user without a grant gets a 500 fault rather than a 401, which is sent
        // only when no credentials are given at all.
        assertTrue(call("alice:a").startsWith("500"), "nothing granted yet");
        assertTrue(management.addPermission(null, new WASPPrincipal("alice"), hello));
        // addPermission returns false when the principal already holds the permission.
        assertFalse(management.addPermission(null, new WASPPrincipal("alice"), hello), "granted already");
        assertTrue(call("alice:a").startsWith("200"));
        String refused = call("bob:b");
        assertTrue(refused.startsWith("500") && refused.contains("AccessControlException") && refused.contains("bob"), refused);
        // bob through a role: every operation of the endpoint
        management.addPermissionToRole("callers", new WSInvokePermission("/hello", "*"));
        // A role is granted to a principal like any other permission, so bob gains every
        // permission of callers.
        management.addPermission(null, new WASPPrincipal("bob"), new WASPRole("callers"));
        assertTrue(call("bob:b").startsWith("200"));
        assertTrue(management.removePermission(null, new WASPPrincipal("alice"), hello));
        // Only alice's direct grant is removed; bob still passes through his role.
        assertTrue(call("alice:a").startsWith("500"));
        // the changes are stored in the policy file
        String stored = Files.readString(home.resolve("conf/policy.xml"));
        // Alice's grant was the only one with the action hello, so its removal from the file shows
        // that the revocation was stored.
        assertTrue(stored.contains("callers") && stored.contains("<principal>bob</principal>") && !stored.contains("<actions>hello</actions>"), stored);
        // With no credentials, the authentication step answers 401 before authorization is
        // checked.
        assertEquals(401, HttpAuthTest.post("/hello", null).getResponseCode());
        // allowed to call the service, bob may read his own permissions but not change the policy
        management.addPermission(null, new WASPPrincipal("bob"), new WSInvokePermission("/admin/PolicyManagement", "*"));
        assertTrue(management("bob", "b").getPrincipalPermissions(null, new WASPPrincipal("bob")).implies(hello));
        // The proxy surfaces the server's refusal as an AccessControlException thrown on the
        // client side.
        assertThrows(AccessControlException.class, () -> management("bob", "b").addPermission(null, new WASPPrincipal("bob"), new AllPermission()));
        assertThrows(AccessControlException.class, () -> management("bob", "b").getPrincipalPermissions(null, new WASPPrincipal("root")));
    }

    @Test
    void aManagerOfAnEndpointsAclGrantsAndRevokesItsOperationsButNoOthers() throws Exception {
        PolicyManagement root = management("root", "r");
        root.addPermission(null, new WASPPrincipal("carol"), new WSInvokePermission("/admin/PolicyManagement", "*"));
        // Managing the ACL of /hello lets carol grant and revoke its operations without holding
        // the admin role.
        root.addPermission(null, new WASPPrincipal("carol"), new WSManageACLPermission("/hello"));
        PolicyManagement carol = management("carol", "c");
        WSInvokePermission hello = new WSInvokePermission("/hello", "hello");
        // dave is not a configured user; the grant needs only a principal name in the policy.
        assertTrue(carol.addPermission(null, new WASPPrincipal("dave"), hello));
        // carol's manage permission covers only /hello, so a grant for another endpoint is
        // refused.
        assertThrows(AccessControlException.class, () -> carol.addPermission(null, new WASPPrincipal("dave"), new WSInvokePermission("/other", "x")));
        assertTrue(root.getPrincipalPermissions(null, new WASPPrincipal("dave")).implies(hello));
        assertTrue(carol.removePermission(null, new WASPPrincipal("dave"), hello));
        assertFalse(root.getPrincipalPermissions(null, new WASPPrincipal("dave")).implies(hello));
    }

    @Test
    void theAdminServiceTurnsAuthorizationOnForARunningEndpoint() throws Exception {
        Registry.publish("/later", new HttpAuthTest.HelloImpl());
        // /later's binding requires authentication only, so any configured user gets through at
        // first.
        assertEquals(200, HttpAuthTest.post("/later", HttpAuthTest.basic("bob:b")).getResponseCode());
        AdminService admin = (AdminService) Registry.lookup(HttpAuthTest.base + "/admin/AdminService", AdminService.class);
        admin.setAuthorizationRequired(new ServiceEndpoint("/later", null), true);
        assertTrue(admin.isAuthorizationRequired(new ServiceEndpoint("/later", null)));
        // Once authorization is required, bob is refused because he holds no permission for
        // /later.
        assertEquals(500, HttpAuthTest.post("/later", HttpAuthTest.basic("bob:b")).getResponseCode());
    }
}
