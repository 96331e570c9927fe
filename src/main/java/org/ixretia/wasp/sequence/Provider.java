/*
 * Callbacks through which the sequence registry hands a provider its sequences and their events:
 * creation, breaking, blocking, queries of a message's state and confirmation of one message.
 */
package org.ixretia.wasp.sequence;

import org.ixretia.wasp.transaction.CompletionException;
import org.ixretia.wasp.transaction.ResourceOperationException;

/**
 * A sequence API provider (a reliable messaging implementation), registered with
 * ISequenceRegistry.addProvider under its name.
 */
public interface Provider {

    void onCreate(ISequence sequence) throws SequenceException, ResourceOperationException;

    /**
     * Gets only the sequence id and whether it is an output sequence, not the ISequence itself.
     */
    void onBroken(String sequenceId, boolean output) throws SequenceException;

    /**
     * The flag picks blocking (true) or unblocking (false), so one method serves both.
     */
    void blockSequence(ISequence sequence, boolean block) throws SequenceException;

    Sequence.MessageState getMessageState(ISequence sequence, long messageNumber)
            throws ResourceOperationException, CompletionException;

    void onMessageConfirmation(ISequence sequence, long messageNumber)
            throws ResourceOperationException, SequenceException;
}
