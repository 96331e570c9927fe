package org.garnetor.util;

/**
 * A checked exception that may carry the exception that caused it.
 */
public class WrappedException extends Exception {
    public WrappedException() {
        super();
    }

    public WrappedException(String message) {
        super(message);
    }

    public WrappedException(Throwable reason) {
        super(reason == null ? null : reason.toString(), reason);
    }

    public WrappedException(String message, Throwable reason) {
        super(message, reason);
    }

    /** The wrapped exception, or null. */
    public Throwable getException() {
        return getCause();
    }

    /** The innermost exception of the chain of wrapped exceptions; this one when none is wrapped. */
    public Throwable getRootException() {
        return RuntimeWrappedException.root(this);
    }
}
