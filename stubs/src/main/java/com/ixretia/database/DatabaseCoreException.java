// Stand-in for the server core's database layer (com.ixretia.database).
package com.ixretia.database;

import org.garnetor.util.WrappedException;

/** The database could not be reached or used. */
public class DatabaseCoreException extends WrappedException {
    public DatabaseCoreException(String message) {
        super(message);
    }

    public DatabaseCoreException(String message, Throwable reason) {
        super(message, reason);
    }
}
