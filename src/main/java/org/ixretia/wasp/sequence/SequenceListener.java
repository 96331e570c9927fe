package org.ixretia.wasp.sequence;

/**
 * Hears of the sequences of one processing.
 */
public interface SequenceListener {

    void onCreate(ISequence sequence);

    void onDelivered(ISequence sequence, Sequence.State oldState);

    void onComplete(ISequence sequence, Sequence.State oldState);

    void onBroken(SequenceException reason, Sequence.State oldState);
}
