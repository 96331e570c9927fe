package org.ixretia.wasp.sequence;

/**
 * A queue of sequences ordered by a priority, worked by a thread of its own.
 */
public interface SequenceQueue {

    void insert(ISequence sequence, long priority) throws SequenceException;

    void update(ISequence sequence, long priority) throws SequenceException;

    void start();

    void stop();
}
