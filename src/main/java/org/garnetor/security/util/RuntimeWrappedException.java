/*
 * Gives the security code its own unchecked wrapping exception type; each constructor hands its
 * message and cause unchanged to the general wrapping exception it extends.
 */
package org.garnetor.security.util;

/**
 * The unchecked wrapping exception of the security parts.
 */
public class RuntimeWrappedException extends org.garnetor.util.RuntimeWrappedException {
    public RuntimeWrappedException() {
        super();
    }

    public RuntimeWrappedException(String message) {
        super(message);
    }

    public RuntimeWrappedException(Throwable reason) {
        super(reason);
    }

    public RuntimeWrappedException(String message, Throwable reason) {
        super(message, reason);
    }
}
