package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.client.Current;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.management.services.filesystem.FileHandle;
import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.Permissions;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console's quota and permission pages on the shipped secure settings (admin.xml, policy.xml): the
 * administrator admin sets them; bob, a user allowed to call the file system, is held to them.
 */
class ConsoleFileSystemSecureTest {
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // Console.home adds the console's plug-ins and the UDDI registry file to the home.
        home = Console.home();
        for (String f : new String[] {"security.xml", "admin.xml", "sysservices.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f));
        Files.writeString(home.resolve("conf/bob.xml"), "<config><user name=\"bob\"><password>b</password></user></config>");
        Files.writeString(home.resolve("conf/policy.xml"), Files.readString(Path.of("wasp/conf/policy.xml")).replace("</acl>",
                "<grant><principal>bob</principal><permission><className>org.ixretia.security.perm.WSInvokePermission</className>"
                + "<name>/admin/FileSystem/*</name><actions>*</actions></permission></grant></acl>"));
        ServerStart.start("http://localhost:0");
    }

    @AfterAll
    static void stop() throws IOException {
        Console.stop(home);
    }

    @Test
    void globalUserAndAnonymousQuotasAreSetAndReadBackAndAnUploadPastTheQuotaIsRefused() throws Exception {
        Console console = new Console();
        // The quota page lists a row for each user, admin and bob among them.
        String quotas = console.click(fileSystem(console), "Set Quota");
        assertTrue(quotas.contains(">admin<") && quotas.contains(">bob<"), quotas);
        String page = console.click(quotas, "Set Global Quota");
        // The page shows the maxFiles value just set, and the service as bob reports the same
        // global quota.
        page = setQuota(console, page, "300", "400");
        assertEquals("300", value(page, "maxFiles"));
        assertEquals(300, bob().getGlobalQuota().maxFiles);

        // Back returns to the quota list, where the first Set control is admin's row, as the
        // >admin< check on the resulting page confirms.
        page = setQuota(console, console.click(console.click(page, "Back"), "Set"), "7", "5");
        assertTrue(page.contains(">admin<") && "5".equals(value(page, "maxFileLength")), page);
        page = setQuota(console, console.click(console.click(page, "Back"), "Set Anonymous User Quota"), "9", "50");
        assertTrue(page.contains(">(anonymous)<") && "9".equals(value(page, "maxFiles")), page);
        // getUserQuota(null) gives the anonymous user's quota, set to a maximal file length of 50
        // just above.
        assertEquals(5, bob().getUserQuota("admin").maxFileLength);
        assertEquals(50, bob().getUserQuota(null).maxFileLength);

        page = fileSystem(console);
        // The admin session uploads 10 bytes, which is past admin's maxFileLength of 5, so the
        // page shows the quota error instead of the file.
        page = console.upload(page, "Add", Console.input(page, "addFile"), "big.txt", new byte[10]);
        assertTrue(page.contains("User Quota exceeeded. maxFileLength:5"), page);
        // only the administrator sets quotas
        assertThrows(AccessControlException.class, () -> bob().setGlobalQuota(new GlobalQuota(1, 1, 1, 1)));
    }

    @Test
    void theRightsSetOnAFolderLetTheUserInAndWithoutThemTheCallIsRefused() throws Exception {
        Console console = new Console();
        String page = fileSystem(console);
        // The administrator makes /shared, so admin owns it.
        page = console.click(page, "Make Directory", Console.input(page, "directoryName"), "shared");
        FileHandle folder = new FileHandle("/shared/bob", false, true), shared = new FileHandle("/shared", true, true);
        // bob has no WRITE on /shared yet, so making a folder inside it is refused.
        FileSystemException refused = assertThrows(FileSystemException.class, () -> bob().mkdir(folder));
        assertTrue(refused.getMessage().contains("Access Denied: permisions required:  WRITE for: /shared"), refused.getMessage());
        // Only the owner of a folder may set rights on it, so bob's own attempt is refused.
        refused = assertThrows(FileSystemException.class, () -> bob().setUserPermissions("bob", shared, new Permissions(3)));
        assertTrue(refused.getMessage().startsWith("Only owner \"admin\" can set rights."), refused.getMessage());

        // The first Set opens the rights of the [shared] row, and the second opens bob's row
        // within them.
        page = setOfRow(page, "[shared]");
        page = setOfRow(page, "bob");
        assertTrue(page.contains(">/shared<") && page.contains(">bob<") && page.contains("Write: </span><button"), page);
        page = right(page, 0); // grants write, which takes create with it
        page = right(page, 3); // grants remove
        // The flags follow from the steps: 15 − 7 shows remove is worth 8, and 7 − 1 shows write
        // with create is worth 6, leaving read at 1.
        assertEquals(15, bob().getUserPermissions("bob", shared).getFlag());
        assertTrue(bob().mkdir(folder));
        page = right(page, 3); // revokes remove
        assertEquals(7, bob().getUserPermissions("bob", shared).getFlag());
        // Deleting /shared needs WRITE on its parent /, which bob does not have.
        refused = assertThrows(FileSystemException.class, () -> bob().delete(shared));
        assertTrue(refused.getMessage().endsWith("permisions required:  WRITE for: /"), refused.getMessage());
        page = right(page, 0); // revokes write, and create with it
        // After the revoke, the Write row's button is back to Grant.
        assertTrue(Pattern.compile("Write: </span><button[^>]*>Grant<").matcher(page).find(), page);
        assertEquals(1, bob().getUserPermissions("bob", shared).getFlag());
        assertThrows(FileSystemException.class, () -> bob().mkdir(new FileHandle("/shared/c", false, true)));
    }

    @Test
    void aFolderNotDeletedKeepsItsOwnerAndOneMadeAgainKeepsItsRights() throws Exception {
        // These calls go to the service directly as the administrator, without the console.
        FileSystem admin = user("admin", "changeit");
        FileHandle team = new FileHandle("/team", false, true), sub = new FileHandle("/team/sub", false, true);
        assertTrue(admin.mkdir(team) && admin.mkdir(sub));
        // delete returns false on a folder that is not empty, and the folder keeps its owner.
        assertFalse(admin.delete(team)); // not empty
        assertEquals("admin", admin.getOwner(team));
        // With rights set on /team only, mkdir of the existing /team/sub returns false, and making
        // a folder inside /team/sub is refused.
        admin.setUserPermissions("bob", team, new Permissions(3));
        assertFalse(bob().mkdir(sub));
        assertThrows(FileSystemException.class, () -> bob().mkdir(new FileHandle("/team/sub/b", false, true)));
    }

    @Test
    void readRightsSetOnTheRootGrantNoWrite() throws Exception {
        // Permissions(1) is the read flag alone, as the flag values in the folder-rights test
        // show, so bob still cannot make a folder under the root.
        user("admin", "changeit").setUserPermissions("bob", new FileHandle("/", true, true), new Permissions(1));
        assertThrows(FileSystemException.class, () -> bob().mkdir(new FileHandle("/bobs", false, true)));
    }

    /** Utility > File system after the domain login of the administrator. */
    private static String fileSystem(Console console) throws IOException {
        String page = console.enter();
        // A password input means the secure console asks for a login; its generated input names
        // and Login value are read from the page before posting the administrator's credentials.
        if (page.contains("type=\"password\"")) {
            Matcher user = Pattern.compile("<input type=\"text\" name=\"([^\"]*)\"").matcher(page);
            Matcher password = Pattern.compile("<input type=\"password\" name=\"([^\"]*)\"").matcher(page);
            Matcher login = Pattern.compile("value=\"([^\"]*)\" id=\"[^\"]*\">Login<").matcher(page);
            assertTrue(user.find() && password.find() && login.find(), page);
            page = Http.call(console.url, "control=" + login.group(1) + "&" + user.group(1) + "=admin&" + password.group(1) + "=changeit")[1];
        }
        // Follows the Utility link, then presses the File system control.
        return console.click(console.link(page, "Utility"), "File system");
    }

    /** Presses the Set control of the row of the name. */
    private static String setOfRow(String page, String name) throws IOException {
        // The search starts at the row's name, so the first Set found after it is that row's
        // control.
        Matcher m = Pattern.compile("value=\"([^\"]*)\"[^>]*>Set<").matcher(page);
        assertTrue(m.find(page.indexOf(">" + name + "<")), page);
        return Http.call(Wasp.getAbsolutePath("http", "/admin/console"), "control=" + m.group(1))[1];
    }

    /** Toggles a right on the user's permission page: 0 write, 1 read, 2 create, 3 remove (Grant or Revoke). */
    private static String right(String page, int index) throws IOException {
        // The Grant or Revoke buttons appear in the order write, read, create, remove, so finding
        // index+1 times lands on the wanted one; for example, index 3 takes the fourth, remove.
        Matcher m = Pattern.compile("value=\"([^\"]*)\"[^>]*>(Grant|Revoke)<").matcher(page);
        for (int i = 0; i <= index; i++) assertTrue(m.find(), page);
        return Http.call(Wasp.getAbsolutePath("http", "/admin/console"), "control=" + m.group(1))[1];
    }

    /** Sets the quota page's number of files and maximal file length, the other limits kept large. */
    private static String setQuota(Console console, String page, String files, String fileLength) throws IOException {
        // Field ids paired with values; the non-test limits are kept large so that only files and
        // file length can be reached.
        String[] fields = {"maxDirectories", "100", "maxDiskUsage", "1000000", "maxFiles", files, "maxFileLength", fileLength,
            "upload", "1000000", "download", "1000000"};
        List<String> posted = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 2) {
            // Only inputs present on the current quota page are posted, because each id is looked
            // up on the page before its input name is read.
            if (!page.contains("id=\"" + fields[i] + "\"")) continue;
            posted.add(Console.input(page, fields[i]));
            posted.add(fields[i + 1]);
        }
        return console.click(page, "Set", posted.toArray(new String[0]));
    }

    /** The value of the page's input of the id. */
    private static String value(String page, String id) {
        // The lazy .*? takes the first value after the id; without DOTALL, '.' does not cross a
        // line break, so the value must be on the id's line.
        Matcher m = Pattern.compile("id=\"" + id + "\".*?value=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /** The file system as bob (HTTP basic). */
    private static FileSystem bob() throws Exception {
        return user("bob", "b");
    }

    /** The file system as the user (HTTP basic). */
    private static FileSystem user(String name, String password) throws Exception {
        // A new client is made on each call. The named authenticator turns the name and password
        // into credentials, the HttpBasic provider is set current with this client as its stub,
        // and the credentials are put in the client's context before the proxy is created.
        ServiceClient client = ServiceClient.create(Wasp.getAbsolutePath("http", "/admin/FileSystem/"));
        Current current = Current.getInstance();
        AuthResult r = current.getAuthenticator("HttpBasic").authenticate(name, password.getBytes(StandardCharsets.UTF_8));
        Map params = new HashMap();
        params.put("WebServiceStub", client);
        current.setCurrentProvider("HttpBasic", params);
        client.getContextData().put("Stub.credentials", new Credentials[] {r.creds});
        return (FileSystem) client.createProxy(FileSystem.class);
    }
}
