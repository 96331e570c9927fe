/*
 * Starts a server with conf/log4j.properties copied into a fresh home, fires monitoring events
 * through EventManager, stops the server, and then reads log/events.log and log/errors.log. The
 * events are an authentication success, a failure, and three server log events with the levels
 * 4000, 2000 and 0. The checks expect the 4000 event as an INFO line, the 2000 event as an ERROR
 * line with its exception, the 0 event nowhere, and the failure and the error also in errors.log.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.ixretia.wasp.monitoring.events.LogEventAuthFailed;
import com.ixretia.wasp.monitoring.events.LogEventAuthSuccess;
import com.ixretia.wasp.monitoring.events.LogEventServerLog;
import org.ixretia.monitoring.EventManager;
import org.junit.jupiter.api.Test;

/** The server start registers the log4j adapter, which writes monitoring events to the configured log files. */
class MonitoringLog4JTest {

    @Test
    void eventsReachTheDefaultAndErrorCategories() throws Exception {
        Path home = Http.home();
        Files.copy(Path.of("wasp/conf/log4j.properties"), home.resolve("conf/log4j.properties"));
        ServerStart.start("http://localhost:0");
        try {
            EventManager.fireEvent(new LogEventAuthSuccess("ann", "HTTP Basic", "127.0.0.1", "/a"));
            EventManager.fireEvent(new LogEventAuthFailed("bob", "HTTP Basic", "127.0.0.1", "/a", null));
            EventManager.fireEvent(new LogEventServerLog(null, 4000, "store opened", null));
            EventManager.fireEvent(new LogEventServerLog(null, 2000, "store failed", new IllegalStateException("disk full")));
            EventManager.fireEvent(new LogEventServerLog(null, 0, "not logged", null));
        } finally {
            // Stopping in finally takes the server down even if firing an event throws, before the
            // log files are read.
            ServerStart.stop();
        }
        String events = Files.readString(home.resolve("log/events.log"));
        String errors = Files.readString(home.resolve("log/errors.log"));
        // (?s) lets .* span lines; the INFO line must come before the ERROR line, which appends
        // the exception after " - EXCEPTION: ".
        assertTrue(events.matches("(?s).*INFO  <ID\\d+> store opened\n.*ERROR <ID\\d+> store failed - EXCEPTION: java.lang.IllegalStateException: disk full\n"), events);
        assertFalse(errors.contains("store opened") || events.contains("not logged"), errors);
        // Both authentication events go to events.log, but only the failure reaches errors.log.
        assertTrue(events.contains("User ann authenticated") && events.contains("User bob failed") && errors.contains("User bob failed")
                && !errors.contains("User ann"), events + errors);
        // errors.log also holds the exception's stack trace, starting with a "\tat " line after
        // the exception line.
        assertTrue(errors.contains("store failed - EXCEPTION: java.lang.IllegalStateException: disk full\njava.lang.IllegalStateException: disk full\n\tat "), errors);
        // the relative file names of the log4j settings were made absolute under the server home
        assertTrue(Files.readString(home.resolve("conf/log4j.properties")).contains(home.resolve("log").toString()));
    }
}
