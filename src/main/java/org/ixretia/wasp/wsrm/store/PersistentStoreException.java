/*
 * Makes store failures a ResourceOperationException, so callers that declare that type, such as
 * Provider.onCreate, also cover store failures; each constructor passes its message, cause or both
 * straight on.
 */
package org.ixretia.wasp.wsrm.store;

import org.ixretia.wasp.transaction.ResourceOperationException;

/**
 * The persistent store failed. The stores throw its subclass
 * org.ixretia.wasp.sequence.PersistentStoreException.
 */
public class PersistentStoreException extends ResourceOperationException {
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
