package org.ixretia.wasp.wsrm.store;

/**
 * The store of output sequences.
 */
public interface OutputSequenceStore extends SequenceStore {

    /** A stored output sequence. */
    public interface OutputSequenceData extends SequenceStore.SequenceData {
    }
}
