package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Invocation Console demo; it runs once the console's WSDL pages (and so ConsoleServer) build. */
class InvocationConsoleTest {
    @AfterAll
    static void stop() {
        Wasp.destroy();
    }

    @Test
    void consoleServerListsThePublishedEndpoints() throws Exception {
        Class<?> server;
        try {
            server = Class.forName("com.ixretia.web.invocation.ConsoleServer");
        } catch (ClassNotFoundException e) {
            server = null;
        }
        assumeTrue(server != null, "ConsoleServer is not in the build yet");
        Http.home();
        System.setProperty("ixretia.demo.server.url", "http://localhost:0");
        server.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        Registry.publish("/listed", (RawService) c -> c.getOutputMessage().write('x'));
        String[] page = Http.call(Wasp.getAbsolutePath("http", "/invocationConsole"), null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("/listed") && page[1].contains("/invocationConsole"), page[1]);
    }
}
