// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence;

import org.garnetor.util.WrappedException;

/** A persistence operation failed. */
public class PersistenceException extends WrappedException {
    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable reason) {
        super(message, reason);
    }

    public PersistenceException(Throwable reason) {
        super(reason);
    }
}
