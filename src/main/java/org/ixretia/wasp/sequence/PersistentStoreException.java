package org.ixretia.wasp.sequence;

/**
 * The persistent sequence or message store failed. It is the store exception that the
 * org.ixretia.wasp.wsrm.store interfaces declare, so the stores serve both.
 */
public class PersistentStoreException extends org.ixretia.wasp.wsrm.store.PersistentStoreException {
    public PersistentStoreException(String message) {
        super(message);
    }

    public PersistentStoreException(String message, Throwable reason) {
        super(message, reason);
    }

    public PersistentStoreException(Throwable reason) {
        super(reason);
    }
}
