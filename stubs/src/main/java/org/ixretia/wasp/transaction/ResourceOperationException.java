// Stand-in for the server core's transaction template API (org.ixretia.wasp.transaction).
package org.ixretia.wasp.transaction;

import org.garnetor.util.WrappedException;

/** A resource operation inside a transaction failed. */
public class ResourceOperationException extends WrappedException {
    public ResourceOperationException(String message) {
        super(message);
    }

    public ResourceOperationException(String message, Throwable reason) {
        super(message, reason);
    }

    public ResourceOperationException(Throwable reason) {
        super(reason);
    }
}
