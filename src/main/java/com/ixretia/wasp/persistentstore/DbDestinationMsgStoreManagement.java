/*
 * Adapts the shared message-store management base class to the store of received (destination)
 * messages. The getters hand the base class the destination message persistent class and its key
 * fields, and rows come back through the two conversion methods. ensureInit delegates table
 * creation to DbDestinationMsgPersistentStore.ensureTablesExist, the same method getInstance uses,
 * so both share one table-creation flag.
 */
package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;

import org.ixretia.wasp.sequence.PersistentStoreException;

public final class DbDestinationMsgStoreManagement extends DbCommonMsgStoreManagement {

    /**
     * Kept apart from the store's tablesCreated flag, so
     * DbDestinationMsgPersistentStore.destroyInstance resets that flag but leaves this one true.
     */
    private boolean initialized = false;

    /**
     * initialized is set only after success, so a failure is retried on the next call.
     */
    protected synchronized void ensureInit() {
        if (initialized)
            return;

        try {
            // This method locks the management object, while ensureTablesExist locks the store
            // class, so concurrent callers from both sides still attempt creation one at a time.
            DbDestinationMsgPersistentStore.ensureTablesExist();
        } catch (PersistentStoreException e) {
            // Turns the checked store exception into an unchecked one, because this method
            // declares none.
            throw new org.garnetor.util.RuntimeWrappedException("Initization failed", e);
        }

        initialized = true;
    }

    protected PersistentClass getMsgPersistentClass() {
        return DbDestinationMessage.PERS_CLASS;
    }

    protected PersistentField getWaspInstanceField() {
        return DbDestinationMessage.WASP_INSTANCE_FIELD;
    }

    protected PersistentField getSequecneIdField() {
        return DbDestinationMessage.SEQUENCE_ID_FIELD;
    }

    protected PersistentField getMessageNumField() {
        return DbDestinationMessage.MSG_NUM_FIELD;
    }

    /**
     * The argument must be a DbDestinationMessage row; any other object makes the cast throw
     * ClassCastException.
     */
    protected java.io.Serializable extractMessageDataFromPersistentClass(Object o) {
        return ((DbDestinationMessage)o).message;
    }

    protected org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement.PersistentMessageData wrapPersistentClassInstance(Object instance) {
        // Same cast rule as above; the wrapper keeps the row itself, so later changes to that row
        // show through its getters.
        return new DbDestinationMessageWrapper((DbDestinationMessage)instance);
    }

    /**
     * This is the store of received messages, not of outgoing ones.
     */
    protected boolean messagesAreOutput() {
        return false;
    }

    /**
     * Read-only view that reads the wrapped row's fields on each call.
     */
    private static class DbDestinationMessageWrapper
        implements org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement.PersistentDestinationMessageData {
        private DbDestinationMessage msg;

        DbDestinationMessageWrapper(DbDestinationMessage msg) {
            this.msg = msg;
        }

        public long getTimeWhenReceived() {
            return msg.timeWhenReceived;
        }

        public boolean isMarked() {
            return msg.marked;
        }

        public String getSequenceId() {
            return msg.sequenceIdPK;
        }

        public long getMessageNumber() {
            return msg.messageNumberPK;
        }

        public boolean isBlocked() {
            return msg.blocked;
        }

        public boolean isActive() {
            return msg.active;
        }

        public java.io.Serializable getMessage() {
            return msg.message;
        }
    };

}
