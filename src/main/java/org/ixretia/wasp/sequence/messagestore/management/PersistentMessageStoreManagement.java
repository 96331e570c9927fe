package org.ixretia.wasp.sequence.messagestore.management;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.sequence.PersistentStoreException;

/**
 * Lists and deletes stored messages, of one WASP instance (by its name) or, with a null name, of
 * all instances. The collections hold PersistentMessageData.
 */
public interface PersistentMessageStoreManagement {

    /** A stored message. */
    public interface PersistentMessageData {
        String getSequenceId();

        long getMessageNumber();

        boolean isBlocked();

        boolean isActive();

        Serializable getMessage();
    }

    /** A stored message of an output sequence. */
    public interface PersistentSourceMessageData extends PersistentMessageData {
        long getTimeToReschedule();

        Serializable getMetadata();
    }

    /** A stored message of an input sequence. */
    public interface PersistentDestinationMessageData extends PersistentMessageData {
        long getTimeWhenReceived();

        boolean isMarked();
    }

    /** Deletes the messages of this instance. */
    int clear();

    /** The messages of this instance. */
    Iterator select(ClassLoader classLoader);

    Collection select(String sequenceId, String waspInstance, ClassLoader classLoader)
            throws PersistentStoreException;

    Collection select(String sequenceId, long numberFrom, long numberTo, String waspInstance,
            ClassLoader classLoader) throws PersistentStoreException;

    int deleteForAnyInstance(String waspInstance) throws PersistentStoreException;

    int delete(String sequenceId, String waspInstance) throws PersistentStoreException;

    int delete(String sequenceId, long numberFrom, long numberTo, String waspInstance)
            throws PersistentStoreException;

    int deleteByPrefix(String sequencePrefix, long numberFrom, long numberTo, String waspInstance)
            throws PersistentStoreException;

    int deleteByPrefix(String sequencePrefix, String waspInstance) throws PersistentStoreException;

    int deleteByEndpoint(String endpoint, String sequencePrefix, long numberFrom, long numberTo,
            String waspInstance) throws PersistentStoreException;

    int deleteByEndpoint(String endpoint, String sequencePrefix, String waspInstance)
            throws PersistentStoreException;
}
