package org.ixretia.wasp.wsrm.store.management;

import org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement;

/**
 * Management of a message store.
 */
public interface MessageStoreManagement extends PersistentMessageStoreManagement {
}
