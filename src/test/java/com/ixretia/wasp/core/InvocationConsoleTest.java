/*
 * Starts ConsoleServer's main on a fresh home and an ephemeral port, publishes the shop service,
 * then uses the Invocation Console's HTML like a browser: service list, operation links, the
 * generated form, a POST of its fields and the result page. link pulls hrefs out of pages and
 * field builds URL-encoded form pairs. A second service whose bean holds an array of its own type
 * checks that form generation ends. stop shuts the runtime down with Wasp.destroy.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.web.invocation.ConsoleServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Invocation Console of ConsoleServer, used as a browser would: service list, operations, form, call. */
class InvocationConsoleTest {
    @AfterAll
    static void stop() {
        Wasp.destroy();
    }

    @Test
    void serviceIsFoundAndCalledThroughTheConsole() throws Exception {
        // The home must exist before main runs, so the console server starts on it.
        Http.home();
        // Port 0 in the server URL lets the system pick a free port; the real address is read back
        // with getAbsolutePath.
        System.setProperty("ixretia.demo.server.url", "http://localhost:0");
        ConsoleServer.main(new String[0]);
        Registry.publish("/shop", new SoapServiceTest.ShopImpl());
        String console = Wasp.getAbsolutePath("http", "/invocationConsole");

        String list = Http.call(console, null)[1];
        assertTrue(list.contains(">/shop</a>"), list);
        assertFalse(list.contains(">/invocationConsole</a>"), "a raw service has no WSDL");

        String operations = Http.call(link(list, "/shop</a>"), null)[1];
        String operation = link(operations, "order()</a>");
        String form = Http.call(operation, null)[1];
        assertTrue(form.contains("function validate_int (input)"), "the validators of the form's types are emitted");
        // Swapping the operation name in the link to an unknown one must give the not-found
        // message instead of a form.
        assertTrue(Http.call(operation.replace("operationName=order", "operationName=none"), null)[1].contains("Specified operation not found!"));
        // the form's hidden and mandatory fields, then values for the fields of the bean, array and int
        StringBuilder post = new StringBuilder();
        // Two alternatives: hidden inputs send their own value (groups 1 and 2), and checked
        // checkboxes named c.* (group 3) send "on", as a browser would.
        Matcher m = Pattern.compile("<input name=\"([^\"]*)\" type=\"hidden\" value=\"([^\"]*)\"|name=\"(c\\.[^\"]*)\" type=\"checkbox\" class=\"checkbox\" checked").matcher(form);
        while (m.find()) post.append(field(m.group(1) != null ? m.group(1) : m.group(3), m.group(1) != null ? m.group(2) : "on"));
        // Field names are copied as the form emits them: an e. or c. prefix, then the element path
        // with its suffixes.
        String p = "tns:order#0:0/tns:";
        post.append(field("e." + p + "arg0#0:0/tns:name#0:0", "tea")).append(field("e." + p + "arg0#0:0/tns:price#2:0", "2"))
                .append(field("c." + p + "arg1#1:0/tns:item#0:0", "on")).append(field("e." + p + "arg1#1:0/tns:item#0:0", "hot"))
                .append(field("e." + p + "arg2#2:0", "2"));
        // substring(1) drops the leading & that field puts before every pair.
        String[] result = Http.call(console, post.substring(1));
        assertEquals("200", result[0]);
        assertTrue(result[1].contains("Input message") && result[1].contains("Output message"), result[1]);
        // Tags are stripped so the check sees the escaped message text.
        String shown = result[1].replaceAll("<[^>]+>", "");
        // The reply reflects the inputs: name tea, item hot and int 2 come back as tea x2:hot, and
        // price 2 as 4.0.
        assertTrue(shown.contains("&lt;name&gt;tea x2:hot&lt;/name&gt;") && shown.contains("&lt;price&gt;4.0&lt;"), shown);

        // A WSDL URL of an unpublished path must give an error page without stack trace lines.
        String error = Http.call(console + "?p.wsdlUrl=" + Wasp.getAbsolutePath("http", "/none/wsdl"), null)[1];
        assertTrue(error.contains("Error") && !error.contains("\tat "), error);

        // a bean holding an array of its own type: the form shows its fields once, and ends
        Registry.publish("/folders", new FoldersImpl());
        String folders = Http.call(link(Http.call(console, null)[1], "/folders</a>"), null)[1];
        String tree = Http.call(link(folders, "count()</a>"), null)[1];
        // The form lists the folders array and the name field, and the page is produced at all
        // despite the self-reference.
        assertTrue(tree.contains("/tns:folders#1:0") && tree.contains("/tns:name#0:0"), tree);
    }

    public interface Folders {
        int count(Folder folder);
    }

    /**
     * Folder holds an array of Folder, the self-referencing type.
     */
    public static class Folder {
        public String name;
        public Folder[] folders;
    }

    public static class FoldersImpl implements Folders {
        public int count(Folder folder) {
            // Counts the folder plus its direct children: a null array gives 1, two children give
            // 3.
            return folder.folders == null ? 1 : 1 + folder.folders.length;
        }
    }

    private static String link(String page, String text) {
        // Matches the first link whose text starts with the given text; a missing link fails the
        // test with the page shown.
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text)).matcher(page);
        assertTrue(m.find(), page);
        // &amp; is turned back into & so the query parameters of the href work.
        return m.group(1).replace("&amp;", "&");
    }

    private static String field(String name, String value) {
        // Hidden values on the page show $ as &#36;, so it is restored before encoding; each pair
        // starts with &.
        return "&" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value.replace("&#36;", "$"), StandardCharsets.UTF_8);
    }
}
