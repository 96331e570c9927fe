package org.ixretia.wasp.wsrm.store;

import org.ixretia.wasp.sequence.PersistentSequenceStore;

/**
 * The persistent sequence store, looked up under this name.
 */
public interface SequenceStore extends PersistentSequenceStore {

    /** A stored sequence. */
    public interface SequenceData extends PersistentSequenceStore.SequenceData {
        /** The sequence id that the messages carry. */
        String getWireId();

        /** The provider's data of the sequence, or null. */
        SequenceMetaData getSequenceMetaData();
    }
}
