package org.ixretia.wasp.wsrm.store;

import org.ixretia.wasp.sequence.messagestore.PersistentSourceStore;

/**
 * The persistent store of sent messages, looked up under this name.
 */
public interface SourceMessageStore extends PersistentSourceStore {
}
