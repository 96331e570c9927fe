/*
 * Starts a server whose admin services and /echo accept HTTP basic, /echo also needing
 * authorization, with users admin and bob, then logs the console in as admin once. Every test
 * shares that session cookie and the static console URL. Each one goes from the runtime page to a
 * service's page, then to an ACL page, and presses bob's Granted or Revoked button. For the method
 * ACL it then calls /echo as bob: 500 means the call is refused and 200 means it passes. Grants
 * made in one test stay on the shared server for the tests after it.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The application ACL pages of a secured server: an operation's permission granted to a user and revoked. */
class ApplicationAclConsoleTest {
    static Path home;

    @AfterAll
    static void stop() throws Exception {
        // Console.stop stops the server, clears the cookie handler and deletes the home in that
        // order.
        Console.stop(home);
    }

    /**
     * Set in start and read by every test and helper.
     */
    static String console;

    static String post(String console, String body) throws Exception {
        return Http.call(console, body)[1];
    }

    /** The page of the endpoint's service reached from the runtime page. */
    static String service(String path) throws Exception {
        // The runtime page lists the published endpoints, each one a control labelled by its path;
        // pressing it opens that service's page.
        String runtime = Http.call(console + "?task=applications.RuntimeTask&depth=1", null)[1];
        return post(console, "control=" + SecurityConsoleTest.control(runtime, path));
    }

    @BeforeAll
    static void start() throws Exception {
        CookieHandler.setDefault(new CookieManager());
        home = Http.home();
        // Shipped system services, policy and security plug-in page definitions are copied in, so
        // the console shows the security pages.
        Files.copy(Path.of("wasp/conf/sysservices.xml"), home.resolve("conf/sysservices.xml"));
        Files.copy(Path.of("wasp/conf/policy.xml"), home.resolve("conf/policy.xml"));
        Files.createDirectories(home.resolve("conf/console/plugins"));
        Files.copy(Path.of("wasp/conf/console/plugins/security_web.xml"), home.resolve("conf/console/plugins/security_web.xml"));
        // The extra ServiceBinding and user elements are spliced in just before the closing
        // </config> tag, so they sit inside the shipped security settings.
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</config>",
                "<ServiceBinding name=\"/admin/AdminService\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></ServiceBinding>"
                + "<ServiceBinding name=\"/admin/PolicyManagement\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></ServiceBinding>"
                + "<ServiceBinding name=\"/echo\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders>"
                + "<authorizationRequired>true</authorizationRequired></ServiceBinding>"
                + "<user name=\"admin\"><password>secret</password></user><user name=\"bob\"><password>bob-pw</password></user></config>"));
        ServerStart.start("http://localhost:0");
        // /echo is published after the start so that the binding for /echo written above applies
        // to a running endpoint.
        Registry.publish("/echo", new SecurityConsoleTest.EchoImpl());
        console = Wasp.getAbsolutePath("http", "/admin/console");

        // Without a login, the console answers with a login form; the input names and the Login
        // button's value are read from it because they are generated.
        String login = Http.call(console + "?task=applications.RuntimeTask&depth=1", null)[1];
        Matcher text = Pattern.compile("<input type=\"text\" name=\"([^\"]*)\"").matcher(login);
        Matcher secret = Pattern.compile("<input type=\"password\" name=\"([^\"]*)\"").matcher(login);
        Matcher button = Pattern.compile("value=\"([^\"]*)\" id=\"[^\"]*\">Login<").matcher(login);
        assertTrue(text.find() && secret.find() && button.find(), login);
        // The login is posted once here, and the session cookie keeps admin logged in for every
        // test.
        post(console, "control=" + button.group(1) + "&" + text.group(1) + "=admin&" + secret.group(1) + "=secret");
    }

    @Test
    void anOperationGrantedToAUserInTheConsoleLetsHisCallPassUntilRevoked() throws Exception {
        String operations = post(console, "control=" + SecurityConsoleTest.control(service("/echo"), "Set endpoint method ACL"));
        // The control is the first button that follows the echo operation's name in its table row.
        Matcher echo = Pattern.compile(">echo</span></td><td><button[^>]*value=\"([^\"]*)\"").matcher(operations);
        assertTrue(echo.find(), operations);
        String acl = post(console, "control=" + echo.group(1));
        // Before any grant bob is authenticated but not authorized, so the call fails with 500.
        assertEquals(500, SecurityConsoleTest.call("/echo", "bob", "bob-pw"));

        // bob's row shows Revoked next to its button, and pressing that button grants the
        // permission.
        Matcher grant = Pattern.compile(">bob</span></td><td><span class=\"value\">Revoked</span></td><td><button[^>]*value=\"([^\"]*)\"").matcher(acl);
        assertTrue(grant.find(), acl);
        acl = post(console, "control=" + grant.group(1));
        // After the grant, the row shows Granted and its button now revokes.
        Matcher revoke = Pattern.compile(">bob</span></td><td><span class=\"value\">Granted</span></td><td><button[^>]*value=\"([^\"]*)\"").matcher(acl);
        assertTrue(revoke.find(), acl);
        assertEquals(200, SecurityConsoleTest.call("/echo", "bob", "bob-pw"));

        acl = post(console, "control=" + revoke.group(1));
        assertTrue(acl.contains(">bob</span></td><td><span class=\"value\">Revoked<"), acl);
        assertEquals(500, SecurityConsoleTest.call("/echo", "bob", "bob-pw"));
    }

    @Test
    void aManagementPermissionOfTheEndpointIsGrantedToAUser() throws Exception {
        String permissions = post(console, "control=" + SecurityConsoleTest.control(service("/echo"), "Set endpoint ACL"));
        Matcher get = Pattern.compile("value=\"([^\"]*)\"[^>]*>get<").matcher(permissions);
        // The search starts at the WSBManagePermission row, so the get control found belongs to
        // that permission and not to an earlier row.
        assertTrue(get.find(permissions.indexOf(">WSBManagePermission<")), permissions);
        String acl = post(console, "control=" + get.group(1));
        Matcher grant = Pattern.compile(">bob</span></td><td><span class=\"value\">Revoked</span></td><td><button[^>]*value=\"([^\"]*)\"").matcher(acl);
        assertTrue(grant.find(), acl);
        acl = post(console, "control=" + grant.group(1));
        assertTrue(acl.contains(">bob</span></td><td><span class=\"value\">Granted<"), acl);
    }

    @Test
    void allOperationsGrantedInTheStarRowAreShownGranted() throws Exception {
        // The * row of the operations table stands for all operations of /PingService/.
        String operations = post(console, "control=" + SecurityConsoleTest.control(service("/PingService/"), "Set endpoint method ACL"));
        Matcher all = Pattern.compile(">\\*</span></td><td><button[^>]*value=\"([^\"]*)\"").matcher(operations);
        assertTrue(all.find(), operations);
        String acl = post(console, "control=" + all.group(1));
        Matcher grant = Pattern.compile(">bob</span></td><td><span class=\"value\">Revoked</span></td><td><button[^>]*value=\"([^\"]*)\"").matcher(acl);
        assertTrue(grant.find(), acl);
        // each operation is granted on its own; together they imply the row's permission of them all
        acl = post(console, "control=" + grant.group(1));
        // No row of bob may still read Revoked once the * row is granted.
        assertFalse(acl.contains(">bob</span></td><td><span class=\"value\">Revoked<"), acl);
    }
}
