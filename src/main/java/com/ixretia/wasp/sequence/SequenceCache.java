package com.ixretia.wasp.sequence;

import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.sequence.ISequence;

/**
 * The sequences that the registry has in memory, by id and direction. The registry's transactions
 * run on it.
 */
class SequenceCache {
    private final Map sequences = new HashMap();

    private static String key(String id, boolean output) {
        return (output ? "o:" : "i:") + id;
    }

    synchronized void put(SequenceImpl sequence) {
        sequences.put(key(sequence.getID(), sequence.isOutput()), sequence);
    }

    synchronized SequenceImpl get(String id, boolean output) {
        return (SequenceImpl) sequences.get(key(id, output));
    }

    synchronized void remove(String id, boolean output) {
        sequences.remove(key(id, output));
    }

    synchronized void remove(ISequence sequence) {
        remove(sequence.getID(), sequence.isOutput());
    }

    synchronized void clear() {
        sequences.clear();
    }
}
