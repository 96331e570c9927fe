package com.ixretia.wasp.persistentstore;

import com.garnetor.debug.Category;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.PersistenceSqlException;
import com.ixretia.persistence.query.Constant;
import com.ixretia.persistence.query.DeleteQuery;
import com.ixretia.persistence.query.Expression;
import com.ixretia.persistence.query.OrderBy;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.PersistentFieldFilter;
import com.ixretia.persistence.query.PersistentFieldFilterImpl;
import com.ixretia.persistence.query.Query;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;

import java.io.Externalizable;
import java.sql.SQLException;
import java.util.Iterator;

import org.garnetor.util.LongSet;
import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.sequence.messagestore.PersistentMessageStore;
import org.ixretia.wasp.sequence.messagestore.PersistentSourceStore;
import org.ixretia.wasp.transaction.db.DbTerminator;

/**
 * An implementation of interface PersistentSourceStore using the
 * persistence layer. In constructor, WASP instance is passed as a
 * parameter and it's used in the followings methods to forward the client
 * to it's right part of data.
 */
public class DbSourceMsgPersistentStore extends DbMsgPersistentStore implements PersistentSourceStore
{
    private static Category log = Category.getCategory("com.ixretia.wasp.persistentstore.DbSourceMsgPersistentStore");
   
   private static DbSourceMsgPersistentStore instance = null;
   
    private final static Class[] persistentClasses = new Class[]{
        DbSourceMessage.class
    };
    
    /**
     * This index covers the filter in select(int, ClassLoader): rows of one instance with given
     * blocked and active flags, ordered by time.
     */
    private final static PersistentFieldCollection instanceBlockedActiveTime = new PersistentFieldCollection();    
    static {
        instanceBlockedActiveTime.add(DbSourceMessage.WASP_INSTANCE_FIELD);
        instanceBlockedActiveTime.add(DbSourceMessage.BLOCKED_FIELD);
        instanceBlockedActiveTime.add(DbSourceMessage.ACTIVE_FIELD);
        instanceBlockedActiveTime.add(DbSourceMessage.TIME_FIELD);
    }
    private final static PersistentFieldCollection[] indexes = new PersistentFieldCollection[]{
            instanceBlockedActiveTime
    };    

    private static boolean tablesCreated = false;
    /**
     * Synchronized on the class, the same lock as getInstance and destroyInstance, so table
     * creation and the singleton reset cannot interleave.
     */
    static synchronized void ensureTablesExist() throws PersistentStorePersistenceException {
        if(tablesCreated) {
            return;
        }
        // The flag is set once createTables succeeds, so a failed creation is retried by the next
        // call.
        PersistenceManager pm = PersistenceManager.getInstance();
        try {
            pm.createTables(persistentClasses, indexes);
            tablesCreated = true;
        } catch(PersistenceException e) {
            throw new PersistentStorePersistenceException(e);
        }
    }    
   
   /**
    * getInstance.
    * @return DbSourceMsgPersistentStore
    * @exception PersistentStoreException
    */
   public synchronized static DbSourceMsgPersistentStore getInstance() throws PersistentStoreException {
      // Tables must exist before the constructor, because init() runs an UPDATE against the
      // message table.
      if (instance == null) {
         ensureTablesExist();         
         instance = new DbSourceMsgPersistentStore(WaspInstanceHelper.getWaspInstance());
      }
      return instance;
   }


   /**
    * destroyInstance.
    */
   static synchronized void destroyInstance() {
      // Clearing both makes the next getInstance check the tables again and rerun init() on a new
      // store.
      tablesCreated = false;
      instance = null;
   }
   

   private final Expression theRightWaspExpr;

    /**
     * Creates a new <code>DbSourceMsgPersistentStore</code> instance.
     *
     * @param waspInstance the wasp instance
     * @exception PersistentStorePersistenceException if an error occurs
     */
    private DbSourceMsgPersistentStore(int waspInstance) throws PersistentStorePersistenceException {                
        super(waspInstance);
        // Every query of this store is ANDed with this expression, so it reads and changes only
        // rows of its own WASP instance.
        theRightWaspExpr = DbSourceMessage.WASP_INSTANCE_FIELD.equal(waspInstance);
        init();
    }

   /**
    * Marks all messages of this WASP instance as blocked and not active.
    * @exception PersistentStorePersistenceException
    */
   private void init() throws PersistentStorePersistenceException {
      // Runs once per store instance. Every row of this instance becomes blocked=true and
      // active=false. select(int, ClassLoader) skips blocked rows, so nothing is resent until
      // setBlocked(sequenceId, false) is called for its sequence.
      String sql = new StringBuffer().append("UPDATE ").append(DbSourceMessage.TABLE_NAME)
         .append(" SET ").append(DbSourceMessage.BLOCKED_FIELD.name()).append("=?")
         .append(" , ").append(DbSourceMessage.ACTIVE_FIELD.name()).append("=?")
         .append(" WHERE ").append(DbSourceMessage.WASP_INSTANCE_FIELD.name())
         .append("=?").toString();
      // The order of the constants must match the three placeholders: blocked, active, instance.
      Constant[] parameter = new Constant[] { Constant.valueOf(true),  Constant.valueOf(false), Constant.valueOf(waspInstance) };
      updateSqlCommonStatic(sql, parameter);
   }
   
   

    /**
     * Insert message into store
     *
     * @param sequenceId the sequence id
     * @param messageNumber the message number
     * @param message the message
     * @param metaData meta data
     * @param timeToReschedule a time how long (in milliseconds) WASP should wait before next
     *                 attempt to send failed message
     * @exception PersistentStoreException if an error occurs
     */
    public void insert(String sequenceId, long messageNumber, Externalizable message, Externalizable metaData, long timeToReschedule) throws PersistentStoreException {
        // A new row starts unblocked and not active, with a null message. The message is written
        // by the update below in the same transaction.
        final DbSourceMessage dbData =
            new DbSourceMessage(this.waspInstance, sequenceId, messageNumber, false, false, timeToReschedule, metaData, null);
        final DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {

            TransactionManager tm = persMgr.getDatabase().getTransactionManager();
            tm.beginReadWrite();
            // Stays false unless commit returns, so the finally block rolls back on any failure
            // and the exception still propagates.
            boolean ok = false;
             
            try {            
                persMgr.insert(dbData);
                dbData.message = message;
                persMgr.update(dbData, DbSourceMessage.MESSAGE_FILTER);
                tm.commit();
                ok = true;
            } finally {
                if(!ok) {
                    tm.rollback();
                }  
            }
        }  catch (PersistenceException e) {
            throw new PersistentStorePersistenceException(e);
        } catch (DatabaseCoreException e) {
            throw new PersistentStorePersistenceException(new PersistenceDbCoreException(e));
        } catch (SQLException e) {
            throw new PersistentStorePersistenceException(new PersistenceSqlException(e));
        } finally {
            // Pairs with ensureTx above and runs on every path, including failures.
            DbTerminator.suspendTx(terminator);
        }
    }
 
    /**
     * Get specific metadata.
     *
     * @param sequenceId the sequence id
     * @param intervals   intervals
     * @return Iterator
     * @exception PersistentStoreException if an error occurs
     */
    public Iterator selectMetadata(String sequenceId, LongSet intervals, ClassLoader classLoader) throws PersistentStoreException {
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {
            final Expression seqCond = DbSourceMessage.SEQUENCE_ID_FIELD.equal(sequenceId);
            final Expression msgNumCond = this.createMsgNumCond(intervals);
            // Condition: this instance AND the sequence AND one of the message number ranges.
            final Expression getCond = this.theRightWaspExpr.and(seqCond.and(msgNumCond));

            Query getQ = new Query(getCond, DbSourceMessage.METADATA_FILTER);
            try {
                // On success the query must stay open; the returned iterator reads from it.
                return new SelectMetadaIteratorWrappper(getQ, classLoader);
            } catch (PersistenceException e) {
                // the query stays open for the returned iterator, close it only on failure
                getQ.close();
                throw e;
            } 
            
        } catch (PersistenceException e) {
            throw new PersistentStorePersistenceException(e);
        } finally {
            DbTerminator.suspendTx(terminator);
        }
    }

   /**
    * createMsgNumCond.
    * @param intervals
    * @return Expression
    */
   private Expression createMsgNumCond(LongSet intervals) {
      // Builds one range per interval, joined by OR. For example, intervals 1-3 and 7-7 give
      // numbers between 1 and 3 OR between 7 and 7. An empty set throws IllegalArgumentException;
      // delete() returns before reaching this, selectMetadata does not.
      Expression msgNumCond = null;
      Iterator intervalIter = intervals.getPoints();
      while (intervalIter.hasNext()) {
         LongSet.LongPoint cpoint = (LongSet.LongPoint) intervalIter.next();
         long clower = cpoint.getLower();
         long cupper = cpoint.getUpper();

         final Expression cbetweenEpr = DbSourceMessage.MSG_NUM_FIELD.between(clower, cupper);
         if(msgNumCond == null) {
                   msgNumCond = cbetweenEpr;
                   continue;
                }

         msgNumCond = msgNumCond.or(cbetweenEpr);
      }
      if (msgNumCond == null) {
         throw new IllegalArgumentException("Param 'intervals' is empty");
      }
      return msgNumCond;
   }

   /**
     * Mark in the store the message as active. The message will not be
     * considered as failed message. To re-enable failed mark use
     * updateTimeToReschedule().
     * @param sequenceId the sequence id
     * @param messageNumber the message number
     * @exception PersistentStoreException if an error occurs
     */
    public void setActive(String sequenceId, long messageNumber) throws PersistentStoreException {
        // Only the key fields and the flag are filled in; ACTIVE_FILTER names the field the update
        // writes.
        DbSourceMessage dbData = new DbSourceMessage();
        dbData.waspInstancePK = this.waspInstance;
        dbData.sequenceIdPK = sequenceId;      
        dbData.messageNumberPK = messageNumber;
        dbData.active = true;       
        this.updateCommon(dbData, DbSourceMessage.ACTIVE_FILTER);
    }

    /**
     * Update waiting time after which WASP should try to send the failed message (in other words the
     * length of interval gives the next time when a new attempt to send the message is performed).
     * The message will be considered as failed message as well.
     * @param sequenceId the sequence id
     * @param messageNumber the message number
     * @param timeToReschedule new waiting time
     * @exception PersistentStoreException if an error occurs
     */
    public void updateTimeToReschedule(String sequenceId, long messageNumber, long timeToReschedule) throws PersistentStoreException {
        DbSourceMessage dbData = new DbSourceMessage();
        dbData.waspInstancePK = this.waspInstance;
        dbData.sequenceIdPK = sequenceId;
        dbData.messageNumberPK = messageNumber;
        // Clearing active makes the message a candidate for select(int, ClassLoader) again, unless
        // its sequence is blocked.
        dbData.active = false;
        dbData.timeToReschedule = timeToReschedule;
        this.updateCommon(dbData, DbSourceMessage.TIME_ACTIVE_FILTER);
    }

    /**
     * Delete message or set of messages from the store.
     *
     * @param sequenceId the sequence id
     * @param intervals a set of message numbers (already acknowledged messages) which should be deleted from store.
     * @exception PersistentStoreException if an error occurs
     */
    public void delete(String sequenceId, LongSet intervals) throws PersistentStoreException {
        // Returns early on an empty set, which would otherwise make createMsgNumCond throw.
        if(intervals.isEmpty()) {
            return;
        }
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {
            final Expression seqCond = DbSourceMessage.SEQUENCE_ID_FIELD.equal(sequenceId);
            final Expression msgNumCond = this.createMsgNumCond(intervals);
            final Expression deleteCond = this.theRightWaspExpr.and(seqCond.and(msgNumCond));
            DeleteQuery deleteQ = new DeleteQuery(deleteCond);
            deleteQ.execute();
        } catch (PersistenceException e) {
            throw new PersistentStorePersistenceException(e);
        } finally {
            DbTerminator.suspendTx(terminator);
        }
    }

    /**
     * Updates the blocked flag in persistent store for the given sequence.
     *
     * @param sequenceId the sequence id
     * @param newValue new value for the blocked flag
     * @exception PersistentStoreException if an error occurs
     */
    public void setBlocked(String sequenceId, boolean newValue) throws PersistentStoreException {
        // Sets the flag on every message of the sequence in this instance, not on a single
        // message.
        String sql = new StringBuffer().append("UPDATE ").append(DbSourceMessage.TABLE_NAME).append(" SET ").
            append(DbSourceMessage.BLOCKED_FIELD.name()).append("=?").
            append(" WHERE ").append(DbSourceMessage.SEQUENCE_ID_FIELD.name()).append("=?").
            append("  AND ").append(DbSourceMessage.WASP_INSTANCE_FIELD.name()).append("=?").toString();
        Constant[] parameters = new Constant[] { Constant.valueOf(newValue), Constant.valueOf(sequenceId), Constant.valueOf(this.waspInstance) };
        updateSqlCommon(sql, parameters);
    }

    /**
     * Restricts the selected fields to message and timeToReschedule
     */
    private static final PersistentFieldFilter MESSAGE_TIME_FILTER =
    PersistentFieldFilterImpl.getPositiveFilter(MessageRecordImpl.class,
        new String[] {"message", "timeToReschedule"});

    /**
     * Select set of messages from persistent collection.
     *
     * @param number Number of messages to select
     * @return an iterator containing message collection
     * @exception PersistentStoreException if an error occurs
     */
    public Iterator select(int number, ClassLoader classLoader) throws PersistentStoreException {         
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {
            // Only unblocked messages that are not currently active can be picked. They come
            // oldest time first, at most number rows.
            Expression notBlocked = DbSourceMessage.BLOCKED_FIELD.equal(false);
            Expression notActive = DbSourceMessage.ACTIVE_FIELD.equal(false);
            OrderBy order = new OrderBy();
            order.addAsc(DbSourceMessage.TIME_FIELD);
            // Rows are built as MessageRecordImpl, restricted by MESSAGE_TIME_FILTER to the
            // message and timeToReschedule fields.
            Query getQ = new Query(
                    this.theRightWaspExpr.and(notBlocked).and(notActive),
                    MessageRecordImpl.class,
                    order, MESSAGE_TIME_FILTER, number);
            try {
                return new QueryResultSetIteratorWrapper(getQ, classLoader);
            } catch (PersistenceException e) {
                // the query stays open for the returned iterator, close it only on failure
                getQ.close();
                throw e;
            }            
        } catch (PersistenceException e) {
            throw new PersistentStorePersistenceException(e);               
        } finally {
            DbTerminator.suspendTx(terminator);
        }         
    }
   
   /**
    * Selects the message with the given sequence id and message number.
    * @param sequenceId 
    * @param messageNumber 
    * @param classLoader 
    * @exception PersistentStoreException
    * @return Externalizable
    */
   public Externalizable select(String sequenceId, long messageNumber, ClassLoader classLoader) throws PersistentStoreException {
       DbSourceMessage msg = (DbSourceMessage)this.selectCommon(this.theRightWaspExpr,
               DbSourceMessage.SEQUENCE_ID_FIELD, sequenceId,
               DbSourceMessage.MSG_NUM_FIELD, messageNumber, DbSourceMessage.MESSAGE_FILTER, classLoader);
       return msg.message;
   }
   
   /**
    * Removes all messages matching the specified sequence id
    * @param sequenceId
    * @exception PersistentStoreException
    */
   public void deleteAll(String sequenceId) throws PersistentStoreException  {
       DbMsgPersistentStore.deleteAll(theRightWaspExpr, 
               DbSourceMessage.SEQUENCE_ID_FIELD, sequenceId);
   }
   
   /**
    * This class is fake implementation, which just holds fields that are actually 
    * used in the code. See MESSAGE_TIME_FILTER declaration.
    *
    */
   public static class MessageRecordImpl implements PersistentMessageStore.MessageRecord {

       /**
        * These public field names must match the names listed in MESSAGE_TIME_FILTER.
        */
       public Externalizable message;

       public long timeToReschedule;

       public Externalizable getMessage() {
           return message;
       }

       /**
        * The time reported to the record interface is the reschedule time.
        */
       public long getTime() {
           return timeToReschedule;
       }
   }
   
   private static class SelectMetadaIteratorWrappper extends QueryResultSetIteratorWrapper {
       SelectMetadaIteratorWrappper(Query query, ClassLoader loader) throws PersistenceException {
           super(query, loader);
       }

       public Object next() {
           // Rows of the metadata query are DbSourceMessage objects; only their metadata is handed
           // to the caller.
           return ((DbSourceMessage)super.next()).metadata;
       }
   }
}
