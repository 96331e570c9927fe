/*
 * Drives the Administration Console of a freshly started server the way a browser would, over one
 * session kept by a JVM-wide cookie manager. It checks the welcome page, Enter into the tree menu,
 * the Server Detail page, the Save settings question answered Yes, a fresh session that shows the
 * server choice again, and an unknown task's error page. Each step finds the next control or link
 * in the HTML it just got back, so the steps must run in this order.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixretia.wasp.Wasp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Administration Console that the server start publishes, used as a browser would. */
class AdministrationConsoleTest {
    /**
     * Runs after the test so that neither the server nor this session's cookie carries into other
     * test classes in the same JVM; the cookie handler is JVM-wide.
     */
    @AfterAll
    static void stop() {
        Wasp.destroy();
        CookieHandler.setDefault(null);
    }

    @Test
    void welcomeThenMainPageThenServerDetailFromTheRunningServer() throws Exception {
        CookieHandler.setDefault(new CookieManager());
        Http.home();
        ServerStart.start("http://localhost:0");
        // The server is started on port 0, so the console's address is read back from Wasp rather
        // than built from the start URL.
        String console = Wasp.getAbsolutePath("http", "/admin/console");

        String welcome = Http.call(console, null)[1];
        assertTrue(welcome.contains("id=\"welcomeGroup\"") && welcome.contains("id=\"chooseServerGroup\"")
                && welcome.contains("SSJ-6.5.4-20060829-1824"), welcome);
        // Posting control=<id> presses that control; on a new session Enter leaves the welcome
        // page for the main page.
        String main = Http.call(console, "control=" + control(welcome, "Enter"))[1];
        assertTrue(main.contains("class=\"TreeMenu\"") && !main.contains("welcomeGroup"), main);

        // The link's href is relative and HTML-escaped, so &amp; is turned back into & and the
        // server root, the console URL without /admin/console, is put in front.
        Matcher detail = Pattern.compile("href=\"([^\"]*)\">Server Detail<").matcher(main);
        assertTrue(detail.find(), main);
        String page = Http.call(console.replace("/admin/console", "") + detail.group(1).replace("&amp;", "&"), null)[1];
        assertTrue(page.contains("interface version 4.6") && page.contains(console.replace("/admin/console", "")), page);
        // Save settings, Yes: the servers are written back and a new session still starts
        String question = Http.call(console, "control=" + control(page, "Save settings"))[1];
        // The question page has no tree menu, which the absence of TREE_ ids shows.
        assertTrue(question.contains(">Save settings<") && !question.contains("TREE_"), question);
        String saved = Http.call(console, "control=" + control(question, "Yes"))[1];
        assertTrue(!saved.contains("id=\"errorGroup\""), saved);
        // A new cookie manager drops the old session cookie, so the next call starts a new session
        // and must show the server choice read from the saved settings.
        CookieHandler.setDefault(new CookieManager());
        assertTrue(Http.call(console, null)[1].contains("id=\"chooseServerGroup\""));

        String unknown = Http.call(console + "?task=none", null)[1];
        assertTrue(unknown.contains("id=\"errorGroup\"") && unknown.contains("Unknown task: none"), unknown);
    }

    /**
     * Returns the value attribute of the first element whose text is the label; for value="c7"
     * id="x">Enter< it gives c7. The label is quoted so that characters such as * match literally,
     * and a missing control fails the test with the page as its message.
     */
    private static String control(String page, String label) {
        Matcher m = Pattern.compile("value=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "<").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }
}
