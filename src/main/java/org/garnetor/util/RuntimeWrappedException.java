package org.garnetor.util;

/**
 * An unchecked exception that may carry the exception that caused it.
 */
public class RuntimeWrappedException extends RuntimeException {
    public RuntimeWrappedException() {
        super();
    }

    public RuntimeWrappedException(String message) {
        super(message);
    }

    public RuntimeWrappedException(Throwable reason) {
        super(reason == null ? null : reason.toString(), reason);
    }

    public RuntimeWrappedException(String message, Throwable reason) {
        super(message, reason);
    }

    /** The wrapped exception, or null. */
    public Throwable getException() {
        return getCause();
    }

    /** The innermost exception of the chain of wrapped exceptions; this one when none is wrapped. */
    public Throwable getRootException() {
        return root(this);
    }

    static Throwable root(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }
}
