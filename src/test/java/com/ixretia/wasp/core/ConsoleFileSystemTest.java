/*
 * Exercises the console's file-system pages on an unsecured server through a Console session:
 * making and opening a folder, uploading, downloading an attachment, deleting through the
 * confirmation page and reading the usage counts. Results are checked both in the returned HTML
 * and on disk under the home's system/data folder. One test copies a file onto itself through the
 * file-system service proxy instead. The server and its data are shared by all tests, so the usage
 * test compares counts before and after rather than absolute numbers.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.management.services.filesystem.FileHandle;
import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The console's file-system pages over the file-system service. */
class ConsoleFileSystemTest {
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // Console.home gives a server home with the console's plug-ins and the UDDI registry file.
        home = Console.home();
        ServerStart.start("http://localhost:0");
    }

    @AfterAll
    static void stop() throws IOException {
        Console.stop(home);
    }

    @Test
    void browseMakeAFolderAndDeleteAFileThroughTheConfirmationPage() throws Exception {
        Console console = new Console();
        String page = fileSystem(console);
        page = console.click(page, "Make Directory", Console.input(page, "directoryName"), "reports");
        // A folder is listed as [name] and is made under system/data in the server home.
        assertTrue(page.contains(">[reports]<") && Files.isDirectory(home.resolve("system/data/reports")), page);
        page = console.click(page, "[reports]");
        // Inside a subfolder, the page offers [..] to go up and shows no delete or setPermissions
        // controls.
        assertTrue(page.contains(">[..]<") && !page.contains(">[reports]<") && !page.contains(">delete<") && !page.contains(">setPermissions<"), page);
        page = console.click(page, "[..]");
        page = console.upload(page, "Add", Console.input(page, "addFile"), "old.txt", "old".getBytes(StandardCharsets.UTF_8));
        assertTrue(page.contains(">old.txt<"), page);

        // Every row has a Delete control, so delete picks the one of this file's row and it is
        // posted directly rather than by label.
        String confirm = Http.call(console.url, "control=" + delete(page, "old.txt"))[1];
        assertTrue(confirm.contains("Do you really want to delete the file /old.txt ?"), confirm);
        // Cancel leaves the file in place.
        page = console.click(confirm, "Cancel");
        assertTrue(page.contains(">old.txt<"), page);
        confirm = Http.call(console.url, "control=" + delete(page, "old.txt"))[1];
        page = console.click(confirm, "OK");
        assertFalse(page.contains(">old.txt<") || Files.exists(home.resolve("system/data/old.txt")), page);
    }

    @Test
    void aFileUploadedFromThePageIsDownloadedBack() throws Exception {
        Console console = new Console();
        String page = fileSystem(console);
        byte[] content = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);
        page = console.upload(page, "Add", Console.input(page, "addFile"), "notes.txt", content);
        assertTrue(page.contains(">notes.txt<"), page);

        // A raw connection is used because pressing a file's name answers with the file as an
        // attachment, whose header and bytes are checked here.
        HttpURLConnection c = (HttpURLConnection) new URL(console.url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("control=" + Console.control(page, "notes.txt")).getBytes(StandardCharsets.UTF_8));
        assertEquals("attachment; filename=\"notes.txt\"", c.getHeaderField("Content-Disposition"));
        assertEquals("line one\nline two\n", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void theUsageShowsTheFilesAndFoldersMadeAndRemoved() throws Exception {
        Console console = new Console();
        String page = fileSystem(console);
        // Counts read before the changes, since other tests leave files and folders of their own.
        int files = count(page, "files"), folders = count(page, "directories");
        page = console.click(page, "Make Directory", Console.input(page, "directoryName"), "usage");
        page = console.upload(page, "Add", Console.input(page, "addFile"), "usage.txt", new byte[10]);
        assertEquals(files + 1, count(page, "files"), page);
        assertEquals(folders + 1, count(page, "directories"), page);

        // Each delete is confirmed with OK: the file first, then the folder it does not sit in.
        page = console.click(Http.call(console.url, "control=" + delete(page, "usage.txt"))[1], "OK");
        page = console.click(Http.call(console.url, "control=" + delete(page, "[usage]"))[1], "OK");
        assertEquals(files, count(page, "files"), page);
        assertEquals(folders, count(page, "directories"), page);
    }

    @Test
    void aFileCopiedOntoItselfKeepsItsContent() throws Exception {
        Console console = new Console();
        String page = fileSystem(console);
        console.upload(page, "Add", Console.input(page, "addFile"), "same.txt", "kept".getBytes(StandardCharsets.UTF_8));
        FileHandle file = new FileHandle("/same.txt", true, false);
        ((FileSystem) ServiceClient.create(Wasp.getAbsolutePath("http", "/admin/FileSystem/")).createProxy(FileSystem.class)).copy(file, file);
        // The bytes on disk are unchanged after the service copies the file onto itself.
        assertEquals("kept", Files.readString(home.resolve("system/data/same.txt")));
    }

    private static String fileSystem(Console console) throws IOException {
        return console.click(console.link(console.enter(), "Utility"), "File system");
    }

    /** The Delete control of the row of the file. */
    private static String delete(String page, String name) {
        // The search starts at the row's name, so the first Delete control after it belongs to
        // that row.
        Matcher m = Pattern.compile("value=\"([^\"]*)\"[^>]*>Delete<").matcher(page);
        assertTrue(m.find(page.indexOf(">" + name + "<")), page);
        return m.group(1);
    }

    /** The count of the usage line ("files: 2/500"). */
    private static int count(String page, String id) {
        // For id="files">…<span class="value">2/500 the group is 2; the lazy match stays on one
        // line because DOTALL is not set.
        Matcher m = Pattern.compile("id=\"" + id + "\">.*?<span class=\"value\">(\\d+)/").matcher(page);
        assertTrue(m.find(), page);
        return Integer.parseInt(m.group(1));
    }
}
