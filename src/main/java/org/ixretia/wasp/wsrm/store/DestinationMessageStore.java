package org.ixretia.wasp.wsrm.store;

import org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore;

/**
 * The persistent store of received messages, looked up under this name.
 */
public interface DestinationMessageStore extends PersistentDestinationStore {
}
