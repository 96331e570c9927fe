package org.ixretia.wasp.wsrm.sequence;

/**
 * An error of a WS-RM one-way sequence or its registry.
 */
public class SequenceException extends org.ixretia.wasp.sequence.SequenceException {

    public SequenceException(String message) {
        super(message);
    }

    public SequenceException(Throwable reason) {
        super(reason);
    }
}
