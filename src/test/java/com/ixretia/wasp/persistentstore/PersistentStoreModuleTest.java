/*
 * Starts a server on fixed port 6392 in a JUnit temp home with the shipped server.xml and
 * database.xml, writes sequences and messages through the persistent stores obtained from Context,
 * shuts everything down and starts again, then reads them back. stop() serves both as the
 * @AfterEach and as the restart in the middle of the test: it stops the server, closes the
 * PersistenceManager and clears the two system properties that start() sets again. Before storing
 * anything, the test checks that table creation fails while a file stands where the database
 * folder goes.
 */
package com.ixretia.wasp.persistentstore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.persistence.PersistenceManager;
import com.ixretia.wasp.core.ServerStart;
import com.ixretia.wasp.persistentstore.StoredItems.Msg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.util.LongSet;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore;
import org.ixretia.wasp.sequence.messagestore.PersistentSourceStore;
import org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** What the server's persistent store holds survives a restart of the server. */
class PersistentStoreModuleTest {
    /**
     * A fresh directory for each test, removed by JUnit afterwards.
     */
    @TempDir
    Path home;

    @AfterEach
    void stop() {
        ServerStart.stop();
        // Closes the database as at process end, so the second start has to open it again and read
        // what was written.
        PersistenceManager.getInstance().close();
        System.clearProperty("wasp.location");
        System.clearProperty("wasp.instance.name");
    }

    private void start() throws Exception {
        System.setProperty("wasp.location", home.toString());
        // The instance name "main" is the one the destination management select asks for after the
        // restart.
        System.setProperty("wasp.instance.name", "main");
        ServerStart.start("http://localhost:6392");
    }

    @Test
    void sequencesAndMessagesSurviveARestart() throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.copy(Path.of("wasp/conf/server.xml"), home.resolve("conf/server.xml"));
        Files.copy(Path.of("wasp/conf/database.xml"), home.resolve("conf/database.xml"));
        // while a file stands where the database's folder goes, the tables can't be made; the first store call tries again
        Files.writeString(home.resolve("db"), "");
        start();
        for (Executable create : new Executable[] {DbSequencePersistentStore::ensureTablesExist,
                DbSourceMsgPersistentStore::ensureTablesExist, DbDestinationMsgPersistentStore::ensureTablesExist}) {
            // Each of the three table creators must throw PersistentStorePersistenceException
            // while the file blocks the folder.
            assertThrows(PersistentStorePersistenceException.class, create);
        }
        // With the file gone, the first store calls below can create the tables.
        Files.delete(home.resolve("db"));
        PersistentSequenceStore sequences = (PersistentSequenceStore) Context.getInstance(PersistentSequenceStore.class);
        // Both sequences share the endpoint path /rm and differ only in the boolean flag (urn:out
        // true, urn:in false), which findSequenceIDs later separates.
        sequences.insertSequence(StoredItems.sequence("urn:out", true, "/rm"));
        sequences.insertSequence(StoredItems.sequence("urn:in", false, "/rm"));
        PersistentSourceStore source = (PersistentSourceStore) Context.getInstance(PersistentSourceStore.class);
        // Messages 1 and 2 of urn:out, each with its own metadata object.
        source.insert("urn:out", 1, new Msg("sent"), new Msg("meta"), 500);
        source.insert("urn:out", 2, new Msg("sent2"), new Msg("meta2"), 500);
        PersistentDestinationStore destination = (PersistentDestinationStore) Context.getInstance(PersistentDestinationStore.class);
        // Message 7 of urn:in, stored with flag true and then made active before the restart.
        destination.insert("urn:in", 7, new Msg("received"), true, 900);
        destination.setActive("urn:in", 7);

        // the process ends: modules destroyed, database closed
        stop();
        start();
        sequences = (PersistentSequenceStore) Context.getInstance(PersistentSequenceStore.class);
        assertEquals("/rm", sequences.getSequence("urn:out", true).getEndpointPath());
        // The processing id reads -1 after the restart.
        assertEquals(-1, sequences.getSequence("urn:out", true).getProcessingId());
        assertArrayEquals(new String[] {"urn:in"}, sequences.findSequenceIDs("/rm", false));
        assertArrayEquals(new String[] {"urn:out"}, sequences.findSequenceIDs("/rm", true));

        source = (PersistentSourceStore) Context.getInstance(PersistentSourceStore.class);
        assertEquals("sent2", ((Msg) source.select("urn:out", 2, null)).text);
        // Holds message numbers 1 and 2, so the metadata of both come back, in the order meta,
        // meta2.
        LongSet both = new LongSet();
        both.add(1, 2);
        List<String> meta = new ArrayList<>();
        source.selectMetadata("urn:out", both, null).forEachRemaining(m -> meta.add(((Msg) m).text));
        assertEquals(List.of("meta", "meta2"), meta);

        destination = (PersistentDestinationStore) Context.getInstance(PersistentDestinationStore.class);
        assertEquals("received", ((Msg) destination.select("urn:in", 7, null)).text);
        // The destination store also serves as its management view; this selects the first row for
        // urn:in on instance main.
        PersistentMessageStoreManagement.PersistentDestinationMessageData row =
                (PersistentMessageStoreManagement.PersistentDestinationMessageData) ((PersistentMessageStoreManagement) destination)
                        .select("urn:in", "main", null).iterator().next();
        // The active state set before the restart doesn't survive it, while the row stays blocked
        // and marked.
        assertTrue(row.isBlocked() && !row.isActive() && row.isMarked(), "blocked and not active after the restart");
    }
}
