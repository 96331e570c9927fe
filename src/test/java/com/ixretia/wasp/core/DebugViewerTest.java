/*
 * Checks the /debug page that the server adds under an endpoint whose debug setting is on. Start
 * writes conf/debug.xml enabling /a/b and /slash/, starts the server, and publishes one raw
 * service under /a/b, /quiet and /slash/. Each test first calls an endpoint, then reads its debug
 * page and looks for the request and response with markup escaped as numeric character references.
 * The static base URL is shared by all tests.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebugViewerTest {
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // debug.xml is written before ServerStart.start, so the setting already exists when the
        // server starts.
        Path home = Http.home();
        // the endpoint's settings switch its DebugInterceptor on
        Files.writeString(home.resolve("conf/debug.xml"),
                "<config><ServiceBinding name=\"/a/b\"><debug>true</debug></ServiceBinding>"
                + "<ServiceBinding name=\"/slash/\"><debug>true</debug></ServiceBinding></config>");
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        // The raw service ignores the request and always writes the same UTF-8 bytes, which the
        // debug page must then show as the response.
        RawService answer = c -> c.getOutputMessage().write("<answer/>".getBytes(StandardCharsets.UTF_8));
        Registry.publish("/a/b", answer);
        // /quiet has no debug setting and serves as the 404 case.
        Registry.publish("/quiet", answer);
        Registry.publish("/slash/", answer);
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void requestsAndResponsesOfADebuggedEndpointAreShown() throws Exception {
        Http.call(base + "/a/b", "<question/>");
        String[] page = Http.call(base + "/a/b/debug", null);
        assertEquals("200", page[0]);
        // Angle brackets of the stored messages appear as &#60; and &#62;.
        assertTrue(page[1].contains("&#60;question/&#62;"), page[1]);
        assertTrue(page[1].contains("&#60;answer/&#62;"), page[1]);
        assertTrue(page[1].contains("<div class=\"second\">"), page[1]);
    }

    @Test
    void nonAsciiTextOfAMessageIsShownAsItIs() throws Exception {
        Http.call(base + "/a/b", "<question>caf\u00e9 \u010daj</question>");
        String page = Http.call(base + "/a/b/debug", null)[1];
        // Only markup is escaped: the accented and non-Latin letters come back unchanged, not as
        // references.
        assertTrue(page.contains("caf\u00e9 \u010daj&#60;/question&#62;"), page);
    }

    @Test
    void debugOfAnEndpointWhosePathEndsInASlashIsFoundWithoutTheSlash() throws Exception {
        Http.call(base + "/slash/", "<question/>");
        String[] page = Http.call(base + "/slash/debug", null);
        assertTrue(page[0].equals("200") && page[1].contains("&#60;question/&#62;"), page[0] + page[1]);
    }

    @Test
    void endpointWithoutDebugFileGives404() throws Exception {
        Http.call(base + "/quiet", "x");
        // With debug off for /quiet, its debug path answers 404.
        assertEquals("404", Http.call(base + "/quiet/debug", null)[0]);
    }
}
