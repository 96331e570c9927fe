package com.ixretia.wasp.tools.msgstoretool;

import org.garnetor.util.WrappedException;

/**
 * Checked wrapper for every failure a command reports; main prints its message and logs it.
 */
public class MsgStoreToolException extends WrappedException {
    /**
     * Constructs a MsgStoreToolException with a detail message.
     *
     * @param message the detail message.
     */
    public MsgStoreToolException(String message) {
        super(message);
    }

    /**
     * Constructs a MsgStoreToolException wrapping a <code>reason</code> exception,
     * with a detail message.
     *
     * @param message the detail message.
     * @param reason  the reason for this exception.
     */
    MsgStoreToolException(String message, Throwable reason) {
        // Package-private, so only classes in this package can attach both a message and a cause.
        super(message, reason);
    }

    /**
     * Constructs a MsgStoreToolException wrapping a <code>reason</code> exception.
     *
     * @param reason the reason for this exception.
     */
    public MsgStoreToolException(Throwable reason) {
        super(reason);
    }
}
