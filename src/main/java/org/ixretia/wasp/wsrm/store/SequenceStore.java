package org.ixretia.wasp.wsrm.store;

import org.ixretia.wasp.sequence.PersistentSequenceStore;

/**
 * The persistent sequence store, looked up under this name.
 */
public interface SequenceStore extends PersistentSequenceStore {

    /**
     * The name of the wasp instance whose stored sequence carries the wire id, of any instance sharing the store
     * (an input store asks for input sequences, an output store for output ones, this store for either), or null.
     */
    String findSequenceOwner(String wireId) throws PersistentStoreException;

    /** A stored sequence. */
    public interface SequenceData extends PersistentSequenceStore.SequenceData {
        /** The sequence id that the messages carry. */
        String getWireId();

        /** The provider's data of the sequence, or null. */
        SequenceMetaData getSequenceMetaData();
    }
}
