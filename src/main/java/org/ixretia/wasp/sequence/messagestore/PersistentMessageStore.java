package org.ixretia.wasp.sequence.messagestore;

import java.io.Externalizable;
import java.util.Iterator;

import org.ixretia.wasp.sequence.PersistentStoreException;

/**
 * What the source and destination message stores share.
 */
public interface PersistentMessageStore {

    /** A message chosen by select(int, ClassLoader), with the time it is ordered by. */
    public interface MessageRecord {
        Externalizable getMessage();

        long getTime();
    }

    /** Up to number messages that are neither blocked nor active, oldest first, as MessageRecords. */
    Iterator select(int number, ClassLoader classLoader) throws PersistentStoreException;

    Externalizable select(String sequenceId, long messageNumber, ClassLoader classLoader)
            throws PersistentStoreException;

    void setActive(String sequenceId, long messageNumber) throws PersistentStoreException;

    void deleteAll(String sequenceId) throws PersistentStoreException;

    void setBlocked(String sequenceId, boolean blocked) throws PersistentStoreException;
}
