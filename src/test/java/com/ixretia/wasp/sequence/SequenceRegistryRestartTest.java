/*
 * Starts an embedded server in a temporary home, creates sequences through the ISequenceRegistry
 * taken from Context, and checks expiry and reload after a restart. serverHome must run before
 * start, because start depends on the wasp.location and wasp.instance.name properties. stop runs
 * after each test, and sequencesSurviveARestart also calls it midway. Because stop clears both
 * properties, that test sets them again before the second start. Each start registers a fresh
 * TestProvider under the name "test".
 */
package com.ixretia.wasp.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.persistence.PersistenceManager;
import com.ixretia.wasp.core.ServerStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.Provider;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sequences created through the server's sequence registry survive a restart and are bound to their endpoint again. */
class SequenceRegistryRestartTest {
    private static final String URL = "http://localhost:0";

    @TempDir
    Path home;

    /** A provider that records the sequences it is told of. */
    static class TestProvider implements Provider {
        /**
         * Holds the IDs in the order onCreate accepted them; refused IDs are never added.
         */
        final List<String> created = new ArrayList<>();

        public void onCreate(ISequence sequence) throws SequenceException {
            // This refusal lets the test check that a failed creation leaves nothing in the store.
            if (sequence.getID().startsWith("urn:bad")) {
                throw new SequenceException("refused");
            }
            created.add(sequence.getID());
        }

        public void onBroken(String sequenceId, boolean output) {
        }

        public void blockSequence(ISequence sequence, boolean block) {
        }

        /**
         * Every message number is reported as not present.
         */
        public Sequence.MessageState getMessageState(ISequence sequence, long messageNumber) {
            return Sequence.MessageState.NOT_PRESENT;
        }

        public void onMessageConfirmation(ISequence sequence, long messageNumber) {
        }
    }

    @AfterEach
    void stop() {
        // The server stops first, then the database is closed, then the properties are cleared, so
        // the next start begins from nothing.
        ServerStart.stop();
        PersistenceManager.getInstance().close();
        System.clearProperty("wasp.location");
        System.clearProperty("wasp.instance.name");
    }

    /**
     * The provider is added after the server starts, so each start needs its own addProvider call.
     */
    private ISequenceRegistry start(TestProvider provider) throws Exception {
        ServerStart.start(URL);
        ISequenceRegistry registry = (ISequenceRegistry) Context.getInstance(ISequenceRegistry.class);
        registry.addProvider("test", provider);
        return registry;
    }

    private void serverHome() throws Exception {
        // The configuration is copied from wasp/conf relative to the working directory, so the
        // tests must run from the project root.
        Files.createDirectories(home.resolve("conf"));
        Files.copy(Path.of("wasp/conf/server.xml"), home.resolve("conf/server.xml"));
        Files.copy(Path.of("wasp/conf/database.xml"), home.resolve("conf/database.xml"));
        System.setProperty("wasp.location", home.toString());
        System.setProperty("wasp.instance.name", "main");
    }

    @Test
    void aSequenceExpiresAtItsTime() throws Exception {
        serverHome();
        ISequenceRegistry registry = start(new TestProvider());
        ISequence sequence = registry.createSequence("urn:x", false, null, true);
        // The expiry is set 200 ms ahead inside the registry's invocationTemplate; the cast
        // requires createSequence to have returned a SequenceImpl.
        registry.invocationTemplate(null, () -> {
            ((SequenceImpl) sequence).setExpires(new Date(System.currentTimeMillis() + 200));
            return null;
        }, null);
        // Right after the change, the sequence is still found.
        assertSame(sequence, registry.getSequence("urn:x", true));
        long until = System.currentTimeMillis() + 10000; // the expiry timer runs about every second
        while (registry.getSequence("urn:x", true) != null && System.currentTimeMillis() < until) Thread.sleep(100);
        // The loop waits up to 10 seconds in 100 ms steps, and if the sequence outlives that, this
        // assertion fails.
        assertNull(registry.getSequence("urn:x", true));
    }

    @Test
    void sequencesSurviveARestart() throws Exception {
        serverHome();

        TestProvider provider = new TestProvider();
        ISequenceRegistry registry = start(provider);
        ServiceEndpoint endpoint = Registry.publish("/rm", new Object());
        // The test uses out.getID() rather than the literal, because it does not rely on the
        // generated ID equalling the string passed in.
        ISequence out = registry.createSequence("urn:out-", true, endpoint, true);
        ISequence in = registry.getAndCreateSequence("urn:in", endpoint, "test", false);
        // Both creations reach onCreate in call order, the output sequence first.
        assertEquals(List.of(out.getID(), "urn:in"), provider.created);
        assertSame(in, registry.getSequence("urn:in", false));
        // a refused creation rolls back what its transaction stored
        ISequenceRegistry first = registry;
        ServiceEndpoint rm = endpoint;
        assertThrows(SequenceException.class, () -> first.createSequence("urn:bad", false, rm, true));

        // the process ends: modules destroyed, database closed
        stop();
        // The stop above cleared these properties, and the second start needs them again.
        System.setProperty("wasp.location", home.toString());
        System.setProperty("wasp.instance.name", "main");

        // A new provider stands in for the one lost with the first server.
        registry = start(new TestProvider());
        endpoint = Registry.publish("/rm", new Object());
        ISequence back = registry.getSequence(out.getID(), true);
        assertNotNull(back);
        assertTrue(back.isOutput());
        // A non-negative processing ID shows that the reloaded sequence was attached to the
        // endpoint published at /rm again.
        assertTrue(back.getProcessingId() >= 0, "bound to the endpoint again");
        assertEquals("/rm", back.getEndpointPath());
        assertEquals(1, registry.getOutputSequences("urn:out-", endpoint).length);
        assertEquals("test", registry.getSequence("urn:in", false).getProviderName());
        PersistentSequenceStore store = (PersistentSequenceStore) Context.getInstance(PersistentSequenceStore.class);
        // The output sequence is owned by the expiration queue, and the refused urn:bad never
        // reached the store, so it has no owner.
        assertEquals("SequenceExpirationQueue", store.findSequenceOwner(out.getID(), true));
        assertNull(store.findSequenceOwner("urn:bad", true));
    }
}
