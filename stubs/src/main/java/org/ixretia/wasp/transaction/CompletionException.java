// Stand-in for the server core's transaction template API (org.ixretia.wasp.transaction).
package org.ixretia.wasp.transaction;

import org.garnetor.util.WrappedException;

/** The completion of a transaction failed. */
public class CompletionException extends WrappedException {
    public CompletionException(String message) {
        super(message);
    }

    public CompletionException(Throwable reason) {
        super(reason);
    }
}
