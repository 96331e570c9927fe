package org.ixretia.wasp.sequence.messagestore;

import java.io.Externalizable;
import java.util.Iterator;

import org.garnetor.util.LongSet;
import org.ixretia.wasp.sequence.PersistentStoreException;

/**
 * Stores the messages that output sequences send, until they are acknowledged.
 */
public interface PersistentSourceStore extends PersistentMessageStore {

    void insert(String sequenceId, long messageNumber, Externalizable message, Externalizable metaData,
            long timeToReschedule) throws PersistentStoreException;

    /** The metadata of the messages whose numbers are in the set. */
    Iterator selectMetadata(String sequenceId, LongSet messageNumbers, ClassLoader classLoader)
            throws PersistentStoreException;

    void updateTimeToReschedule(String sequenceId, long messageNumber, long timeToReschedule)
            throws PersistentStoreException;

    void delete(String sequenceId, LongSet messageNumbers) throws PersistentStoreException;
}
