/*
 * Starts a server as instance "main" in a temporary home, posts raw SOAP Ping requests carrying
 * WS-RM Sequence headers over HTTP, and then checks with MsgStoreTool what reached the message
 * store. The server is stopped and the database closed before the tool runs. The tool is called in
 * this JVM with stdout captured and empty stdin.
 */
package com.ixretia.wasp.tools.msgstoretool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.persistence.PersistenceManager;
import com.ixretia.wasp.core.ServerStart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.ixretia.wasp.Wasp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Messages of a WS-RM sequence sent to a running server are in its message store, where the MsgStoreTool finds them. */
class WsrmMessageStoreTest {
    @TempDir
    static Path home;

    @AfterAll
    static void close() {
        System.clearProperty("wasp.instance.name");
    }

    /**
     * The rm prefix is declared on the Envelope, so a header built by sequence can use it; an
     * empty header sends a plain request.
     */
    static int send(String ping, String header) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ping).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write(("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rm=\"http://schemas.xmlsoap.org/ws/2005/02/rm\">"
                + "<e:Header>" + header + "</e:Header><e:Body><m:isAlive xmlns:m=\"urn:com.garnetor.wasp.server.PingInterface\"/></e:Body></e:Envelope>")
                .getBytes(StandardCharsets.UTF_8));
        // Reading the status code sends the request and waits for the reply.
        return c.getResponseCode();
    }

    static String sequence(String id, int number) {
        return "<rm:Sequence><rm:Identifier>" + id + "</rm:Identifier><rm:MessageNumber>" + number + "</rm:MessageNumber></rm:Sequence>";
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Empty stdin means any question the tool asks meets end of input at once.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void threeMessagesOfASequenceAreListedAfterTheServerStopsAndDeleteRemovesThem() throws Exception {
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"}) Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f));
        System.setProperty("wasp.location", home.toString());
        System.setProperty("wasp.instance.name", "main");
        // Port 0 is given, and the real address is then asked of Wasp.
        ServerStart.start("http://localhost:0");
        String ping = Wasp.getAbsolutePath("http", "/PingService/");
        for (int i = 1; i <= 3; i++) assertEquals(200, send(ping, sequence("urn:rm-test", i)));
        // Number 2 is sent again, and the later count of 3 shows that it was not stored twice.
        assertEquals(200, send(ping, sequence("urn:rm-test", 2)), "a message sent again");
        // A request without a Sequence header still gets 200 and adds no sequence.
        assertEquals(200, send(ping, ""), "no sequence");
        ServerStart.stop();
        // The database is closed so that the tool opens the store afresh.
        PersistenceManager.getInstance().close();

        String shown = run("-w", "main", "-m", "show");
        assertTrue(shown.contains("* urn:rm-test, input, wireId: urn:rm-test, active") && shown.contains("endpoint path: /PingService/"), shown);
        assertEquals(3, shown.split("- number: ", -1).length - 1, shown);
        // These messages came without a mark, unlike those that fill writes in the other tool
        // test.
        assertTrue(shown.contains("- number: 3, not blocked, not active, not marked"), shown);

        // -f deletes without asking, and -s selects the one sequence.
        String deleted = run("-f", "-w", "main", "-s", "urn:rm-test", "delete");
        assertTrue(deleted.contains("Deleted messages: 3") && deleted.contains("Deleted sequences: 1"), deleted);
        assertTrue(!run("-w", "main", "show").contains("urn:rm-test"));
        // The tool opened persistence in this JVM, so it is closed here, and Wasp is torn down
        // after it.
        PersistenceManager.getInstance().close();
        Wasp.destroy();
    }
}
