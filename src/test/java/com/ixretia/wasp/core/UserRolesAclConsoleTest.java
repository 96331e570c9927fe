/*
 * Drives the admin console over HTTP as admin to change bob's rights, and after each change checks
 * whether bob's HttpBasic call to /echo passes (200) or is refused (500). The single test builds
 * its own home: copied security settings, a bob user, an /echo binding that needs authorization,
 * and a policy with an extra role, callers, that may invoke /echo. row and save press console
 * buttons by finding a control value in a page's HTML and posting it, so each step works on the
 * page the step before returned. stop() stops the console for the home the test set.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A user's roles, permissions and ACL overview on the shipped secure settings: what the console grants bob his call then holds. */
class UserRolesAclConsoleTest {
    static Path home;

    @AfterAll
    static void stop() throws Exception {
        Console.stop(home);
    }

    @Test
    void rolesAndPermissionsGrantedToAUserInTheConsoleLetHisCallPassUntilRevoked() throws Exception {
        home = Http.home();
        for (String f : new String[] {"security.xml", "admin.xml", "sysservices.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f));
        // bob's call to /echo must authenticate through HttpBasic and then pass authorization, so
        // until a permission is granted his call fails with 500.
        Files.writeString(home.resolve("conf/bob.xml"), "<config><user name=\"bob\"><password>bob-pw</password></user><ServiceBinding name=\"/echo\">"
                + "<acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders><authorizationRequired>true</authorizationRequired></ServiceBinding></config>");
        // Puts the callers role inside the existing acl element, allowing every action on /echo;
        // bob doesn't hold the role yet.
        Files.writeString(home.resolve("conf/policy.xml"), Files.readString(Path.of("wasp/conf/policy.xml")).replace("</acl>",
                "<role><name>callers</name><permission><className>org.ixretia.security.perm.WSInvokePermission</className>"
                + "<name>/echo</name><actions>*</actions></permission></role></acl>"));
        ServerStart.start("http://localhost:0");
        Registry.publish("/echo", new SecurityConsoleTest.EchoImpl());
        Console console = new Console();
        String login = Http.call(console.url + "?task=pstore.Users&depth=1", null)[1];
        Matcher button = Pattern.compile("value=\"([^\"]*)\" id=\"[^\"]*\">Login<").matcher(login); // the form's, not the top bar's
        assertTrue(button.find(), login);
        // The form's input names are read from the login page, not fixed, so the post uses
        // whatever names the console generated.
        Http.call(console.url, "control=" + button.group(1) + "&" + Console.input(login, "userName") + "=admin&" + Console.input(login, "userPassword") + "=changeit");
        String users = console.url + "?task=pstore.Users&depth=1";

        // Opens bob's Roles page; with no role granted his call is still refused.
        String roles = row(Http.call(users, null)[1], "bob", "Roles");
        assertEquals(500, echo());
        // Each press returns the next page, so roles is reassigned and the next press reads its
        // control from the new page. Granting callers lets the call pass; revoking shuts it again
        // and leaves callers listed with a button.
        roles = row(roles, "callers", "Grant");
        assertEquals(200, echo());
        roles = row(roles, "callers", "Revoke");
        assertTrue(roles.contains(">callers</span></td><td><button"), roles);
        assertEquals(500, echo());

        String acl = row(Http.call(users, null)[1], "bob", "Permissions");
        // Pressing Revoked on Manage PStore flips it to Granted; the ACL Overview then lists
        // PStorePermission.
        acl = row(acl, "Manage PStore", "Revoked");
        assertTrue(Pattern.compile(">Manage PStore</span></div><button[^>]*>Granted<").matcher(acl).find(), acl);
        String overview = console.click(acl, "ACL Overview");
        assertTrue(overview.contains(">PStorePermission<"), overview);

        String edit = console.click(overview, "Add Custom Permission");
        // A WSInvokePermission for /echo with actions "other" doesn't let the call pass; after
        // editing the actions to echo it does, and deleting the row refuses it again.
        overview = save(console, edit, "other");
        assertTrue(overview.contains(">WSInvokePermission</span></td><td><span class=\"value\">echo</span></td><td><span class=\"value\">other<"), overview);
        assertEquals(500, echo());
        overview = save(console, row(overview, "WSInvokePermission", "Edit"), "echo");
        assertTrue(overview.contains(">WSInvokePermission</span></td><td><span class=\"value\">echo</span></td><td><span class=\"value\">echo<"), overview);
        assertEquals(200, echo());
        overview = row(overview, "WSInvokePermission", "Delete");
        assertFalse(overview.contains(">WSInvokePermission<"), overview);
        assertEquals(500, echo());
    }

    /**
     * HTTP status of bob's call to /echo with his password.
     */
    static int echo() throws Exception {
        return SecurityConsoleTest.call("/echo", "bob", "bob-pw");
    }

    /** EditPermission's Save of WSInvokePermission for /echo and the actions. */
    static String save(Console console, String edit, String actions) throws IOException {
        // Sends four input name and value pairs under the names read from the edit page: the
        // class, an empty permisiionInput, the object /echo, and the actions.
        return console.click(edit, "Save", Console.input(edit, "permissionList"), "org.ixretia.security.perm.WSInvokePermission",
                Console.input(edit, "permisiionInput"), "", Console.input(edit, "objectIdInput"), "/echo", Console.input(edit, "actionsInput"), actions);
    }

    /** Presses the control of the label in the row of the text. */
    static String row(String page, String text, String label) throws IOException {
        // Matches any element whose value attribute is followed by the label text. The search
        // starts at the first ">text<", so it presses the first such control after the text; for
        // example, row(page, "bob", "Roles") presses the first Roles control following bob.
        Matcher m = Pattern.compile("value=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "<").matcher(page);
        // The && skips find when the text is absent, so indexOf's -1 never reaches it; on either
        // failure the whole page becomes the message.
        assertTrue(page.contains(">" + text + "<") && m.find(page.indexOf(">" + text + "<")), page);
        return Http.call(Wasp.getAbsolutePath("http", "/admin/console"), "control=" + m.group(1))[1];
    }
}
