package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.query.Constant;
import com.ixretia.persistence.query.DeleteQuery;
import com.ixretia.persistence.query.Expression;
import com.ixretia.persistence.query.OrderBy;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.PersistentFieldFilter;
import com.ixretia.persistence.query.PersistentFieldFilterImpl;
import com.ixretia.persistence.query.Query;

import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.transaction.db.DbTerminator;

/**
 * The class used to store destination messages in database
 * together with their active, marked and blocked states. The actual storing
 * of messages in database is delegated to DbDestinationMessage.
 **/
public class DbDestinationMsgPersistentStore extends DbMsgPersistentStore
    implements org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore {
    static private com.garnetor.debug.Category log =
        com.garnetor.debug.Category.getCategory("com.ixretia.wasp.persistentstore.DbDestinationMsgPersistentStore");

    static private DbDestinationMsgPersistentStore instance = null;

    private static final Class[] PERSISTENT_CLASSES = {DbDestinationMessage.class};
    private static final PersistentFieldCollection INSTANCE_BLOCKED_ACTIVE_MARKED_TIME = new PersistentFieldCollection();
    static {
        INSTANCE_BLOCKED_ACTIVE_MARKED_TIME.add(DbDestinationMessage.WASP_INSTANCE_FIELD);
        INSTANCE_BLOCKED_ACTIVE_MARKED_TIME.add(DbDestinationMessage.BLOCKED_FIELD);
        INSTANCE_BLOCKED_ACTIVE_MARKED_TIME.add(DbDestinationMessage.ACTIVE_FIELD);
        INSTANCE_BLOCKED_ACTIVE_MARKED_TIME.add(DbDestinationMessage.MARKED_FIELD);
        INSTANCE_BLOCKED_ACTIVE_MARKED_TIME.add(DbDestinationMessage.TIME_FIELD);
    }

    private static final PersistentFieldCollection[] INDEXES = {INSTANCE_BLOCKED_ACTIVE_MARKED_TIME};

    private static boolean tablesCreated = false;

    /**
     * Result row type for select(int, ClassLoader); its public fields are filled through
     * MESSAGE_AND_TIME_FILTER.
     */
    static public class MessageRecordImpl
        implements org.ixretia.wasp.sequence.messagestore.PersistentMessageStore.MessageRecord {
        public java.io.Externalizable message;
        public long timeWhenReceived;

        public java.io.Externalizable getMessage() {
            return message;
        }

        public long getTime() {
            return timeWhenReceived;
        }
    }

    /**
     * Shared by getInstance and the management class; synchronizing on the class lets one caller
     * at a time attempt table creation.
     */
    static synchronized void ensureTablesExist() throws PersistentStorePersistenceException {
        if (tablesCreated)
            return;

        // The flag is set once createTables succeeds, so a failed creation is retried by the next
        // call.
        com.ixretia.persistence.PersistenceManager pm = com.ixretia.persistence.PersistenceManager.getInstance();
        try {
            pm.createTables(PERSISTENT_CLASSES, INDEXES);
            tablesCreated = true;
        } catch (com.ixretia.persistence.PersistenceException e) {
            throw new PersistentStorePersistenceException(e);
        }
    }

    /**
     * Tables must exist before the constructor runs, because init() issues an UPDATE against the
     * message table.
     */
    public synchronized static DbDestinationMsgPersistentStore getInstance() throws PersistentStoreException {
        if (instance != null)
            return instance;

        ensureTablesExist();

        int waspInstance = WaspInstanceHelper.getWaspInstance();

        instance = new DbDestinationMsgPersistentStore(waspInstance);

        return instance;
    }

    /**
     * Clears both flags, so the next getInstance tries table creation again and re-runs init() on
     * a new instance.
     */
    static synchronized void destroyInstance() {
        tablesCreated = false;
        instance = null;
    }

    private final com.ixretia.persistence.query.Expression theRightWaspExpr;

    private DbDestinationMsgPersistentStore(int waspInstance) throws PersistentStoreException {
        super(waspInstance);
        // Every query, delete and update built from this expression touches only rows of this wasp
        // instance.
        theRightWaspExpr = DbDestinationMessage.WASP_INSTANCE_FIELD.equal(waspInstance);

        init();
    }

    /**
     * Set all messages of this wasp instance to blocked and not active.
     **/
    private void init() throws PersistentStoreException {
        // At startup every message of this instance becomes blocked and not active, so select()
        // returns none of them until setBlocked(sequenceId, false) is called. A message left
        // active earlier becomes eligible again once its sequence is unblocked. The literal column
        // names must match the columns of TABLE_NAME.
        String sql = (new StringBuffer()).append("UPDATE ").append(DbDestinationMessage.TABLE_NAME).append(" SET ").append("blocked").
            append("=?").append(", ").append("active").append("=?").append(" WHERE ").
            append("waspInstancePK").append("=?").toString();
        // Order must follow the placeholders: blocked=true, active=false, then the wasp instance.
        Constant[] parameters =
            new Constant[]{Constant.valueOf(true), Constant.valueOf(false), Constant.valueOf(this.waspInstance)};
        updateSqlCommonStatic(sql, parameters);
    }

    /**
     * Marked may be true or false.
     *
     * @exception PersistentStoreException -  something's wrong with the store
     **/
    public void insert(String sequenceId, long messageNumber, java.io.Externalizable message, boolean marked,
        long timeWhenReceived) throws PersistentStoreException {
        // Both state flags start false, so the message is returned by select() as soon as it is
        // marked.
        DbDestinationMessage dbData =
            new DbDestinationMessage(waspInstance, sequenceId, messageNumber, false, false, /* active */
                timeWhenReceived, marked, message);
        insertCommon(dbData);
    }

    /**
     * Set message to mark status - true is allowed
     * @exception PersistentStoreException -  something's wrong with the store
     **/
    public void setMarked(String sequenceId, long messageNumber) throws PersistentStoreException {
        // Only the key fields and marked are filled in; MARKED_FILTER is passed so the update is
        // restricted to the marked field.
        DbDestinationMessage dbData = new DbDestinationMessage();
        dbData.waspInstancePK = waspInstance;
        dbData.sequenceIdPK = sequenceId;
        dbData.messageNumberPK = messageNumber;
        dbData.marked = true;

        updateCommon(dbData, DbDestinationMessage.MARKED_FILTER);
    }

    /**
     * Delete the message.
     * @param sequenceId
     * @param messageNumber
     * @exception PersistentStoreException -  something's wrong with the store
     **/
    public void delete(String sequenceId, long messageNumber) throws PersistentStoreException {
        // Every ensureTx is paired with suspendTx in the finally block, on both success and
        // failure.
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {
            Expression seqCond = DbDestinationMessage.SEQUENCE_ID_FIELD.equal(sequenceId);
            Expression msgNumCond = DbDestinationMessage.MSG_NUM_FIELD.equal(messageNumber);

            DeleteQuery deleteQ = new DeleteQuery(theRightWaspExpr.and(seqCond.and(msgNumCond)));
            deleteQ.execute();
        } catch (PersistenceException e) {
            throw new PersistentStorePersistenceException(e);
        } finally {
            DbTerminator.suspendTx(terminator);
        }
    }

    /**
     * Return unblocked, unactive, marked messages in order of reception
     * @return java.util.Iterator of messages in order of reception
     * @exception PersistentStoreException -  something's wrong with the store
     **/
    public java.util.Iterator select(int number, ClassLoader classLoader) throws PersistentStoreException {
        // Only messages that are not blocked, not active and marked are returned, oldest
        // timeWhenReceived first.
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {
            Expression notBlocked = DbDestinationMessage.BLOCKED_FIELD.equal(false);
            Expression notActive = DbDestinationMessage.ACTIVE_FIELD.equal(false);
            Expression isMarked = DbDestinationMessage.MARKED_FIELD.equal(true);
            Expression theRightWasp = theRightWaspExpr.and(notBlocked).and(notActive).and(isMarked);

            OrderBy order = new OrderBy();
            order.addAsc(DbDestinationMessage.TIME_FIELD);

            Query getQ = new Query(theRightWasp, MessageRecordImpl.class, order, MESSAGE_AND_TIME_FILTER, number);
            // On success the returned iterator owns the query and closes it. If the wrapper cannot
            // be built, the query is closed here because nothing else holds it.
            try {
                return new QueryResultSetIteratorWrapper(getQ, classLoader);
            } catch (PersistenceException e) {
                getQ.close();
                throw e;
            }
        } catch (PersistenceException e) {
            throw new PersistentStorePersistenceException(e);
        } finally {
            // The transaction is suspended while the iterator may still be open; the wrapper's
            // close() ensures its own transaction.
            DbTerminator.suspendTx(terminator);
        }
    }

    /**
     * The names must match the public fields of MessageRecordImpl; only those two columns are
     * loaded into each record.
     */
    private static final PersistentFieldFilter MESSAGE_AND_TIME_FILTER;
    static {
        MESSAGE_AND_TIME_FILTER =
            PersistentFieldFilterImpl.getPositiveFilter(MessageRecordImpl.class,
                new String[]{ "message", "timeWhenReceived" });
    }

    /**
     * Select the message with the given sequenceId and messageNumber
     * @param sequenceId
     * @param messageNumber
     * @return java.io.Externalizable the message to select
     * @exception PersistentStoreException -  something's wrong with the store
     **/
    public java.io.Externalizable select(String sequenceId, long messageNumber, ClassLoader classLoader)
        throws PersistentStoreException {
        // selectCommon throws when no row matches, so msg is never null here.
        DbDestinationMessage msg =
            (DbDestinationMessage)selectCommon(theRightWaspExpr, DbDestinationMessage.SEQUENCE_ID_FIELD, sequenceId,
                DbDestinationMessage.MSG_NUM_FIELD, messageNumber, DbDestinationMessage.MESSAGE_FILTER, classLoader);
        return msg.message;
    }

    /**
     * Set message to active status - true is allowed
     * @exception PersistentStoreException -  something's wrong with the store
     **/
    public void setActive(String sequenceId, long messageNumber) throws PersistentStoreException {
        DbDestinationMessage dbData = new DbDestinationMessage();
        dbData.waspInstancePK = waspInstance;
        dbData.sequenceIdPK = sequenceId;
        dbData.messageNumberPK = messageNumber;
        dbData.active = true;

        updateCommon(dbData, DbDestinationMessage.ACTIVE_FILTER);
    }

    /**
     * Set all messages with msgSeqId to blocked status - true or false is allowed.
     * @param sequenceId
     * @exception PersistentStoreException -  something's wrong with the store
     **/
    public void setBlocked(String sequenceId, boolean newValue) throws PersistentStoreException {
        // Changes every message of the sequence within this wasp instance, not a single message.
        String sql = (new StringBuffer()).append("UPDATE ").append(DbDestinationMessage.TABLE_NAME).append(" SET ").
            append(DbDestinationMessage.BLOCKED_FIELD.name()).append("=?").append(" WHERE ").
            append(DbDestinationMessage.SEQUENCE_ID_FIELD.name()).append("=?").append("  AND ").
            append(DbDestinationMessage.WASP_INSTANCE_FIELD.name()).append("=?").toString();

        // Order must follow the placeholders: blocked value, sequence id, wasp instance.
        Constant[] parameters = new Constant[]{Constant.valueOf(newValue), Constant.valueOf(sequenceId),
                Constant.valueOf(this.waspInstance)};

        updateSqlCommon(sql, parameters);
    }

    /**
     * Delet all messages in the store with msgSeqId.
     * @param sequenceId
     * @exception PersistentStoreException -  something's wrong with the store
     **/
    public void deleteAll(String sequenceId) throws PersistentStoreException {
        // Scoped to this wasp instance; other instances' messages with the same sequence id are
        // kept.
        deleteAll(theRightWaspExpr, DbDestinationMessage.SEQUENCE_ID_FIELD, sequenceId);
    }
}
