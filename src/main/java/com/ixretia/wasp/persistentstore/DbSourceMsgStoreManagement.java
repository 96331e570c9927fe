/*
 * Gives the shared message-store management base the source-message table's persistent class, its
 * key fields and a way to read each row, and makes sure that table exists before use. ensureInit
 * calls DbSourceMsgPersistentStore.ensureTablesExist and sets its flag only on success, so a
 * failed call is retried on the next call. Rows are handed out through a wrapper that reads
 * DbSourceMessage fields directly.
 */
package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;

import java.io.Serializable;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement;

/**
 * Implementation of PersistentMessageStoreManagement interface for source messages.
 */
public final class DbSourceMsgStoreManagement extends DbCommonMsgStoreManagement
{
    /**
     * Becomes true only after table creation has succeeded for this object.
     */
    private volatile boolean initialized = false;
    
    /**
     * The check and the set both happen under this object's lock, so concurrent callers start
     * table creation at most once per object.
     */
    protected synchronized void ensureInit() {
        if(initialized) {
            return;
        }
        try {
            DbSourceMsgPersistentStore.ensureTablesExist();
        } catch(PersistentStoreException e) {
            // Rethrown unchecked because ensureInit declares no checked exceptions; initialized
            // stays false, so the next call tries again.
            throw new RuntimeWrappedException("Initization failed", e);
        }
        this.initialized = true;
    }

    protected PersistentClass getMsgPersistentClass() {
        return DbSourceMessage.PERS_CLASS;
    }

    protected PersistentField getWaspInstanceField() {
        return DbSourceMessage.WASP_INSTANCE_FIELD;
    }

    protected PersistentField getSequecneIdField() {
        return DbSourceMessage.SEQUENCE_ID_FIELD;
    }

    protected PersistentField getMessageNumField() {
        return DbSourceMessage.MSG_NUM_FIELD;
    }

    protected Serializable extractMessageDataFromPersistentClass(Object instance) {
        return ((DbSourceMessage)instance).message;
    }

    /**
     * The instance must be a DbSourceMessage, the class that getMsgPersistentClass names; any
     * other type fails the cast.
     */
    protected PersistentMessageStoreManagement.PersistentMessageData wrapPersistentClassInstance(Object instance) {
        return new DbSourceMessageWrapper((DbSourceMessage)instance);
    }

    protected boolean messagesAreOutput() {
        return true;
    }
    
    private static class DbSourceMessageWrapper implements PersistentMessageStoreManagement.PersistentSourceMessageData {
        private DbSourceMessage msg;

        /**
         * Fails at construction, so a null row is caught here and not at the first getter call.
         */
        public DbSourceMessageWrapper(DbSourceMessage msg) {
            if(msg == null) {
                throw new NullPointerException("msg param cannot be null");
            }

            this.msg = msg;
        }
        
        public long getTimeToReschedule() {
            return this.msg.timeToReschedule;
        }

        public Serializable getMetadata() {
           return this.msg.metadata;
        }

        public String getSequenceId() {
            return this.msg.sequenceIdPK;
        }

        public long getMessageNumber() {
            return this.msg.messageNumberPK;
        }

        public boolean isBlocked() {
            return this.msg.blocked;
        }

        public boolean isActive() {
            return this.msg.active;
        }

        public Serializable getMessage() {
            return this.msg.message;
        }
    }
}
