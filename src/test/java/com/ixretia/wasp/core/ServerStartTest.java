/*
 * Starts a server on a free port and checks that unknown paths, with or without a trailing /debug,
 * get 404. It then stops the server and expects the next request to fail with an IOException,
 * because nothing is listening any more.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.ixretia.wasp.Wasp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ServerStartTest {
    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void answersHttpGives404ForUnknownPathsAndStops() throws Exception {
        Http.home();
        ServerStart.start("http://localhost:0");
        String base = Wasp.getAbsolutePath("http", "");
        assertEquals("404", Http.call(base + "/no/such/service", null)[0]);
        // the core debug viewer answers for every path, 404 while the path has no endpoint
        assertEquals("404", Http.call(base + "/no/such/service/debug", null)[0]);
        ServerStart.stop();
        // base was read before the stop, so the request goes to the port that was just closed.
        assertThrows(IOException.class, () -> Http.call(base + "/", null));
    }
}
