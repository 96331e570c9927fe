/*
 * Keeps each received message of an input sequence under its sequence id and message number, with
 * a mark flag and the time it was received, until delete removes it one by one or deleteAll by
 * sequence.
 */
package org.ixretia.wasp.sequence.messagestore;

import java.io.Externalizable;

import org.ixretia.wasp.sequence.PersistentStoreException;

/**
 * Stores the messages that input sequences receive, until they are delivered.
 */
public interface PersistentDestinationStore extends PersistentMessageStore {

    void insert(String sequenceId, long messageNumber, Externalizable message, boolean marked,
            long timeWhenReceived) throws PersistentStoreException;

    void setMarked(String sequenceId, long messageNumber) throws PersistentStoreException;

    void delete(String sequenceId, long messageNumber) throws PersistentStoreException;
}
