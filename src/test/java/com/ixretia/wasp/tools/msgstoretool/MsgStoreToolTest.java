/*
 * Runs the MsgStoreTool Main against a message store that the store modules wrote in a temporary
 * home, and checks the show, delete and drop commands and command-line errors. Before each test,
 * fill shuts down persistence and Wasp, starts again as instance inst1, and rewrites three
 * sequences with seven messages, so every test begins with the same data. run calls Main in this
 * JVM with stdin supplied and stdout and stderr captured, and the tests count markers in the text.
 * The abort path of delete runs in a child JVM so that its exit status can be read.
 */
package com.ixretia.wasp.tools.msgstoretool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.persistence.PersistenceManager;
import com.ixretia.wasp.persistentstore.PersistentStoreModule;
import com.ixretia.wasp.persistentstore.StoredItems;
import com.ixretia.wasp.persistentstore.StoredItems.Msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore;
import org.ixretia.wasp.sequence.messagestore.PersistentSourceStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MsgStoreTool commands on a store that the store modules wrote. */
class MsgStoreToolTest {
    /**
     * The home is static, so it is created once and shared by all tests, and the data is reset by
     * fill rather than by a new directory.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void serverHome() throws Exception {
        Files.createDirectories(home.resolve("conf"));
        // Only database.xml is copied, because no server is started here.
        Files.copy(Paths.get("wasp/conf/database.xml"), home.resolve("conf/database.xml"));
        System.setProperty("wasp.location", home.toString());
    }

    @AfterAll
    static void close() {
        PersistenceManager.getInstance().close();
        Wasp.destroy();
        System.clearProperty("wasp.location");
        System.clearProperty("wasp.instance.name");
    }

    /** Writes, as instance "inst1", output urn:a1 and input urn:a2 of /ep1 and input urn:b1 of /ep2, with messages. */
    @BeforeEach
    void fill() throws Exception {
        // Persistence, the store module and Wasp are shut down before the instance name changes,
        // so that Wasp.init and load start over under inst1.
        PersistenceManager.getInstance().close();
        new PersistentStoreModule().destroy();
        Wasp.destroy();
        System.setProperty("wasp.instance.name", "inst1");
        Wasp.init();
        // load registers the sequence, source and destination stores that are looked up below.
        new PersistentStoreModule().load(null);
        PersistentSequenceStore seqs = (PersistentSequenceStore) Context.getInstance(PersistentSequenceStore.class);
        PersistentSourceStore src = (PersistentSourceStore) Context.getInstance(PersistentSourceStore.class);
        PersistentDestinationStore dst = (PersistentDestinationStore) Context.getInstance(PersistentDestinationStore.class);
        for (String id : new String[] {"urn:a1", "urn:a2", "urn:b1"}) {
            // The boolean is true only for urn:a1, matching its output role in the insert below.
            seqs.removeSequence(id, id.equals("urn:a1"));
            src.deleteAll(id);
            dst.deleteAll(id);
        }
        // The boolean sets the direction, so urn:a1 is an output sequence and the other two are
        // inputs.
        seqs.insertSequence(StoredItems.sequence("urn:a1", true, "/ep1"));
        seqs.insertSequence(StoredItems.sequence("urn:a2", false, "/ep1"));
        seqs.insertSequence(StoredItems.sequence("urn:b1", false, "/ep2"));
        for (int i = 1; i <= 3; i++) {
            // The last argument is shown as the time to reschedule, so message 3 shows 1003.
            src.insert("urn:a1", i, new Msg("out" + i), new Msg("meta" + i), 1000 + i);
            // true is shown as "marked", and 2000 + i as the time when received, so message 3
            // shows 2003.
            dst.insert("urn:a2", i, new Msg("in" + i), true, 2000 + i);
        }
        // This adds a seventh message, unmarked with time 5, giving 3 + 3 + 1 messages in all.
        dst.insert("urn:b1", 1, new Msg("b"), false, 5);
    }

    /** Runs the tool with the input, returns what it printed. */
    private static String run(String input, String... args) {
        // The original streams are saved so that the finally block can restore them even if main
        // throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        // stderr goes into the same buffer, so error messages are returned too.
        System.setErr(capture);
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so the number of pieces minus one equals the
        // number of matches; for example, "x* y* " splits into x, y and an empty piece, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void showPrintsWhatTheFiltersSelect() {
        String all = run("", "-w", "inst1", "show");
        // Each sequence line starts with "* ".
        assertEquals(3, count(all, "* "));
        assertTrue(all.contains("* urn:a1, output, wireId: urn:a1, active"), all);

        String endpoint = run("", "-w", "inst1", "-e", "/ep1", "-m", "show");
        // /ep1 selects urn:a1 and urn:a2, and -m lists their 3 + 3 = 6 messages.
        assertEquals(2, count(endpoint, "* "));
        assertFalse(endpoint.contains("urn:b1"));
        assertEquals(6, count(endpoint, "- number: "));

        String inputs = run("", "-w", "inst1", "-p", "urn:", "-i", "show");
        // The prefix urn: matches all three sequences, and -i keeps the inputs urn:a2 and urn:b1.
        assertEquals(2, count(inputs, "* "));
        assertFalse(inputs.contains("output"));

        String range = run("", "--instance-name", "inst1", "-s", "urn:a1", "-b", "2", "show");
        // -b 2 keeps messages 2 and 3 of urn:a1.
        assertEquals(2, count(range, "- number: "));
        assertTrue(range.contains("- number: 3, not blocked, not active, time to reschedule: 1003"), range);

        String one = run("", "-w", "inst1", "-s", "urn:a2", "-n", "3", "show");
        assertTrue(one.contains("- number: 3, not blocked, not active, marked, time when received: 2003"), one);
        assertEquals(1, count(one, "- number: "));

        String other = run("", "-w", "other", "show");
        assertTrue(other.contains(Main.RESOURCES.getString("msgstoretool.warning_unknown_instance_name")));
        // An unknown instance name gives a warning and no sequences.
        assertEquals(0, count(other, "* "));
    }

    @Test
    void deleteAsksAndDeletesOnlyTheSelection() throws Exception {
        // Persistence is closed here first so that the child JVM opens the store files itself.
        PersistenceManager.getInstance().close();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dwasp.location=" + home, "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "-w", "inst1", "delete").redirectErrorStream(true).start();
        // The child reads "n", declines, and then sees end of input.
        p.getOutputStream().write("n\n".getBytes());
        p.getOutputStream().close();
        String aborted = new String(p.getInputStream().readAllBytes());
        // Exit statuses are seen modulo 256, so -2 arrives as 254.
        assertEquals(-2 & 0xff, p.waitFor());
        assertTrue(aborted.contains(Main.RESOURCES.getString("msgstoretool.msg_user_abort")), aborted);
        // The declined delete removed nothing.
        assertEquals(3, count(run("", "-w", "inst1", "show"), "* "));

        String deleted = run("y\n", "-w", "inst1", "-s", "urn:a1", "-n", "2", "delete");
        assertTrue(deleted.contains("Deleted messages: 1"), deleted);
        String left = run("", "-w", "inst1", "-s", "urn:a1", "-m", "show");
        // Of the three messages of urn:a1, numbers 1 and 3 remain.
        assertEquals(2, count(left, "- number: "));
        assertFalse(left.contains("number: 2"));

        // -f skips the question; urn:a with -i selects only urn:a2, whose 3 messages are deleted.
        String prefix = run("", "-f", "-w", "inst1", "-p", "urn:a", "-i", "-m", "delete");
        assertFalse(prefix.contains(Main.RESOURCES.getString("msgstoretool.ask_confirmation")));
        assertTrue(prefix.contains("Deleted messages: 3"), prefix);
        // What remains is two messages of urn:a1 and one of urn:b1.
        assertEquals(3, count(run("", "-w", "inst1", "-m", "show"), "- number: "));

        String endpoint = run("", "-f", "-w", "inst1", "-e", "/ep2", "delete");
        // /ep2 selects only urn:b1, and both its one message and the sequence itself are deleted.
        assertTrue(endpoint.contains("Deleted messages: 1") && endpoint.contains("Deleted sequences: 1"), endpoint);
        String rest = run("", "-w", "inst1", "show");
        assertEquals(2, count(rest, "* "));
        assertFalse(rest.contains("urn:b1"));
    }

    @Test
    void dropDropsTheTables() {
        // drop takes no instance name, and "y" answers its question.
        String dropped = run("y\n", "drop");
        assertTrue(dropped.contains("Processing HSQLDB database " + home.resolve("db/msgstore")), dropped);
        // The test expects six " ok" results in the output.
        assertEquals(6, count(dropped, " ok"), dropped);
        // The database script file remains after the drop.
        assertTrue(Files.exists(home.resolve("db/msgstore.script")));
        String after = run("", "-w", "inst1", "show");
        assertTrue(after.contains("Error: Problem in the persistent store"), after);
    }

    @Test
    void badCommandLinesPrintTheErrorAndTouchNothing() {
        // trim removes the line end that the error message ends with.
        assertEquals("Error: " + Main.RESOURCES.getString("msgstoretool.error_no_instance_name"),
                run("", "show").trim());
        assertTrue(run("", "-w", "inst1", "show", "delete").startsWith("Error: Too many commands: [show, delete]"));
        assertEquals("Error: " + Main.RESOURCES.getString("msgstoretool.error_input_and_output"),
                run("", "-f", "-w", "inst1", "-i", "-o", "delete").trim());
        assertEquals("Error: A positive number expected, not \"x\".", run("", "-w", "inst1", "-n", "x", "delete").trim());
        // After the failed command lines, the store still holds all 3 sequences and all 7
        // messages.
        assertEquals(3, count(run("", "-w", "inst1", "-m", "show"), "* "));
        assertEquals(7, count(run("", "-w", "inst1", "-m", "show"), "- number: "));
    }
}
