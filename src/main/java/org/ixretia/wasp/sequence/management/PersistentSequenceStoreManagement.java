package org.ixretia.wasp.sequence.management;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.sequence.PersistentStoreException;

/**
 * Lists and deletes stored sequences, of one WASP instance (by its name) or, with a null name, of
 * all instances. The collections hold PersistentSequenceStore.SequenceData.
 */
public interface PersistentSequenceStoreManagement {

    /** Which sequences a selection takes: input, output or both. */
    public static final class SequenceDirection {
        public static final SequenceDirection INPUT = new SequenceDirection("input");
        public static final SequenceDirection OUTPUT = new SequenceDirection("output");
        public static final SequenceDirection ANY = new SequenceDirection("any");

        private final String name;

        private SequenceDirection(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /** Deletes the sequences of this instance. */
    void clear();

    /** The sequences of this instance. */
    Iterator select();

    Collection selectAll(String waspInstance) throws PersistentStoreException;

    Collection selectByEndpoint(String endpoint, String sequencePrefix, String waspInstance)
            throws PersistentStoreException;

    Collection selectById(String id, SequenceDirection direction, String waspInstance)
            throws PersistentStoreException;

    Collection selectByPrefix(String prefix, SequenceDirection direction, String waspInstance)
            throws PersistentStoreException;

    int deleteAll(String waspInstance) throws PersistentStoreException;

    int deleteByEndpoint(String endpoint, String sequencePrefix, String waspInstance)
            throws PersistentStoreException;

    int deleteById(String id, SequenceDirection direction, String waspInstance)
            throws PersistentStoreException;

    int deleteByPrefix(String prefix, SequenceDirection direction, String waspInstance)
            throws PersistentStoreException;
}
