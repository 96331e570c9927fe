/*
 * The two constructors give WrappedException either a message or a cause; no constructor takes
 * both.
 */
package org.ixretia.wasp.sequence;

import org.garnetor.util.WrappedException;

/**
 * A sequence operation failed.
 */
public class SequenceException extends WrappedException {
    public SequenceException(String message) {
        super(message);
    }

    public SequenceException(Throwable reason) {
        super(reason);
    }
}
