/*
 * Starts a server whose home has copies of the security and policy settings and a secure.xml that
 * puts HttpBasic on the admin and policy management bindings with a single user, then goes through
 * the console login as a browser would. A CookieManager is made the JVM-wide default, so cookies
 * the console sets are sent back on later requests made through the default handler. stop destroys
 * Wasp and clears the handler.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixretia.wasp.Wasp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The domain login of the Administration Console on a server whose management services require authentication. */
class AdministrationConsoleLoginTest {
    @AfterAll
    static void stop() {
        Wasp.destroy();
        CookieHandler.setDefault(null);
    }

    @Test
    void aSecureServerAsksForTheDomainLoginRefusesAWrongPasswordAndLogsTheAdminInAndOut() throws Exception {
        CookieHandler.setDefault(new CookieManager());
        Path home = Http.home();
        Files.copy(Path.of("wasp/conf/security.xml"), home.resolve("conf/security.xml"));
        Files.copy(Path.of("wasp/conf/policy.xml"), home.resolve("conf/policy.xml"));
        // The user admin with password "secret" is the one the right login uses below, and "wrong"
        // must be refused.
        Files.writeString(home.resolve("conf/secure.xml"), "<config>"
                + "<ServiceBinding name=\"/admin/AdminService\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></ServiceBinding>"
                + "<ServiceBinding name=\"/admin/PolicyManagement\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></ServiceBinding>"
                + "<user name=\"admin\"><password>secret</password></user></config>");
        ServerStart.start("http://localhost:0");
        String console = Wasp.getAbsolutePath("http", "/admin/console");

        // Asking for the applications task before login returns a login group with a password
        // field instead.
        String login = Http.call(console + "?task=applications.ApplicationsTask&depth=1", null)[1];
        assertTrue(login.contains("id=\"loginGroup\"") && login.contains("type=\"password\""), login);
        // Each form is built from the page just returned, since the field names and the Login
        // control value are read from it; the next try uses the page of the wrong try.
        String wrong = Http.call(console, form(login, "admin", "wrong"))[1];
        assertTrue(wrong.contains("Login failed.") && !wrong.contains("logged as admin"), wrong);
        String logged = Http.call(console, form(wrong, "admin", "secret"))[1];
        assertTrue(logged.contains("default (logged as admin)"), logged);
        String runtime = Http.call(console + "?task=applications.ApplicationsTask&depth=1", null)[1];
        assertTrue(runtime.contains(">/PingService/<"), runtime);
        // Presses the Logout control found on the runtime page.
        String out = Http.call(console, "control=" + control(runtime, "Logout"))[1];
        assertTrue(out.contains("type=\"password\"") && !out.contains("logged as admin"), out);
        // the login page after the logout logs in at the first try
        assertTrue(Http.call(console, form(out, "admin", "secret"))[1].contains("default (logged as admin)"));
    }

    /** The login form posted with the user name and password. */
    private static String form(String page, String user, String password) {
        // Takes the names of the first text input and the first password input, and the value of
        // the control labelled Login, and posts them as "control=V&T=user&P=password" with no URL
        // encoding, which the plain values used here do not need.
        Matcher text = Pattern.compile("<input type=\"text\" name=\"([^\"]*)\"").matcher(page);
        Matcher secret = Pattern.compile("<input type=\"password\" name=\"([^\"]*)\"").matcher(page);
        assertTrue(text.find() && secret.find(), page);
        Matcher login = Pattern.compile("value=\"([^\"]*)\" id=\"[^\"]*\">Login<").matcher(page);
        assertTrue(login.find(), page);
        return "control=" + login.group(1) + "&" + text.group(1) + "=" + user + "&" + secret.group(1) + "=" + password;
    }

    private static String control(String page, String label) {
        // Returns the value of the first element whose text is exactly the label followed by "<";
        // the label is quoted, so regex characters in it match literally.
        Matcher m = Pattern.compile("value=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "<").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }
}
