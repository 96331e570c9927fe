/*
 * Checked store exception for failures in the database layer, built from a message and cause, or a
 * cause alone, through the PersistentStoreException constructors.
 */
package com.ixretia.wasp.persistentstore;

import org.ixretia.wasp.sequence.PersistentStoreException;

/**
 *         WASP Persistent Store Exception, connected to persistence layer
 *         (database).
 */
public class PersistentStorePersistenceException extends PersistentStoreException {

    public PersistentStorePersistenceException(String message, Throwable reason) {
        super(message, reason);
    }

    public PersistentStorePersistenceException(Throwable reason) {
        super(reason);
    }

}
