package org.ixretia.wasp.wsrm.store.management;

import org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement;

/**
 * Management of the sequence store; the collections hold SequenceStore.SequenceData.
 */
public interface SequenceStoreManagement extends PersistentSequenceStoreManagement {
}
