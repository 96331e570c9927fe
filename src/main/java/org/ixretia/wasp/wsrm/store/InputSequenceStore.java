package org.ixretia.wasp.wsrm.store;

/**
 * The store of input sequences.
 */
public interface InputSequenceStore extends SequenceStore {

    /** A stored input sequence. */
    public interface InputSequenceData extends SequenceStore.SequenceData {
        /** Where acknowledgements go, or null when the store does not know it. */
        String getAcksTo();
    }
}
