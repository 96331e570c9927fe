/*
 * Stores sequence records and their queue entries in database tables for a single wasp instance,
 * through one lazily built shared instance. getInstance first creates the tables for
 * DbSequenceData and DbSequenceQueue. It then builds the store, whose constructor resets every
 * processing id of its instance, so the tables must exist before construction. Each read, delete
 * and queue insert calls DbTerminatorHelper.ensureTx first and passes the returned terminator to
 * DbTerminator.suspendTx in a finally block. Most queries are narrowed to this instance's rows by
 * one of two prebuilt conditions; the two owner lookups search every instance. Persistence
 * failures are rethrown as PersistentStorePersistenceException.
 */
package com.ixretia.wasp.persistentstore;

import com.garnetor.debug.Category;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.ResultSetIterator;
import com.ixretia.persistence.query.Constant;
import com.ixretia.persistence.query.DeleteQuery;
import com.ixretia.persistence.query.Expression;
import com.ixretia.persistence.query.OrderBy;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.Query;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.transaction.db.DbTerminator;

public class DbSequencePersistentStore extends DbPersistentStore
    implements PersistentSequenceStore {
  private static Category log = Category.getCategory(DbSequencePersistentStore.class.getName());
  /**
   * Shared store built by getInstance and cleared by destroyInstance; both are static
   * synchronized, so they lock the same class monitor.
   */
  private static DbSequencePersistentStore instance = null;
  /**
   * The two record classes whose tables one createTables call builds together.
   */
  private static Class[] persistentClasses = new Class[] {DbSequenceData.class, DbSequenceQueue.class};
  /**
   * Index on the endpoint path column, the column findSequenceIDs filters on.
   */
  private static PersistentFieldCollection searchByEndpointPath = new PersistentFieldCollection(DbSequenceData.class, new String[] {"endpointPath"});
  /**
   * Index over instance, queue id and priority, matching the filter and descending priority order
   * that getFirstSequence uses.
   */
  private static PersistentFieldCollection maxSeqPriorityIndex = new PersistentFieldCollection(DbSequenceQueue.class, new String[] {"waspInstancePK", "queueIdPK", "priority"});
  private static PersistentFieldCollection[] indexes = new PersistentFieldCollection[] {searchByEndpointPath, maxSeqPriorityIndex};
  /**
   * Set only after createTables returns, so a failed attempt leaves it false and the next call
   * tries again.
   */
  private static boolean tablesCreated = false;
  /**
   * Condition on the instance column, built once in the constructor and ANDed into the
   * instance-scoped sequence queries and deletes.
   */
  final Expression theRightWaspExprData;
  /**
   * Same restriction for the queue table, used by the queue deletes and getFirstSequence.
   */
  final Expression theRightWaspExprQueue;


  /**
   * Runs the table creation until it succeeds once, and again after destroyInstance clears the
   * flag. Being static and synchronized keeps concurrent callers from creating the tables twice.
   */
  static synchronized void ensureTablesExist() throws PersistentStorePersistenceException {
    if (tablesCreated) return;
    PersistenceManager pm = PersistenceManager.getInstance();
    try {
      pm.createTables(persistentClasses, indexes);
      tablesCreated = true;
    } catch (PersistenceException e) {
      throw new PersistentStorePersistenceException(e);
    }
  }

  public static synchronized DbSequencePersistentStore getInstance()
      throws PersistentStoreException {
    if (instance == null) {
      // Tables come first because the constructor's init runs an UPDATE on the sequence table.
      ensureTablesExist();
      // instance is assigned only once the constructor returns, so a failure in init leaves it
      // null and a later call retries everything.
      instance =
          new DbSequencePersistentStore(WaspInstanceHelper.getWaspInstance());
    }
    return instance;
  }

  static synchronized void destroyInstance() {
    // Clearing both flags makes the next getInstance recreate the tables and rerun init with a
    // fresh instance number.
    tablesCreated = false;
    instance = null;
  }


  private DbSequencePersistentStore(int waspInstance)
      throws PersistentStoreException {
    // The superclass sets waspInstance first, because the two conditions below and init read it.
    super(waspInstance);
    theRightWaspExprData = DbSequenceData.WASP_INSTANCE_FIELD.equal(waspInstance);
    theRightWaspExprQueue = DbSequenceQueue.WASP_INSTANCE_FIELD.equal(waspInstance);
    init();
  }

  /**
   * Resets the processing id of all sequences of this wasp instance to -1.
   */
  private void init() throws PersistentStorePersistenceException {
    // Parameters bind by position: the first ? gets the processing id, the second gets the
    // instance.
    final String sql =
        "UPDATE " + DbSequenceData.PERS_CLASS.getName() + " SET " +
        DbSequenceData.PROCESSING_ID_FIELD.name() + "=?" +
        " WHERE " + DbSequenceData.WASP_INSTANCE_FIELD.name() + "=?";
    // -1 is written as a long constant; only rows of this instance are touched.
    final Constant[] parameter =
        new Constant[] {Constant.valueOf( -1L),
        Constant.valueOf(super.waspInstance)};
    DbPersistentStore.updateSqlCommonStatic(sql, parameter);
  }

  public void insertSequence(final ISequence sequence)
      throws PersistentStoreException {
    final DbSequenceData seqData = DbSequenceData.valueOf(sequence, super.waspInstance);
    this.insertCommon(seqData);
  }

  public void updateSequence(final ISequence sequence)
      throws PersistentStoreException {
    final DbSequenceData seqData = DbSequenceData.valueOf(sequence, super.waspInstance);
    // A count of 0 means no row matched, which becomes an exception here; the queue overload of
    // updateSequence does not check the count.
    final int updCnt = this.updateCommon(seqData, DbSequenceData.EXCEPT_ENDPOINT_PATH);
    if (updCnt == 0) {
      throw new PersistentStoreException("Record " + seqData + " is not in DB");
    }
  }

  public SequenceData getSequence(final String id, final boolean output)
      throws PersistentStoreException {
    // The terminator returned here must reach suspendTx on every path, including return and
    // exception, hence the outer finally.
    final DbTerminator terminator = DbTerminatorHelper.ensureTx();
    try {
      try {
        final Expression idCond = DbSequenceData.ID_FIELD.equal(id);
        final Expression outputCond = DbSequenceData.OUTPUT_FIELD.equal(output);
        // Matches instance, id and output flag together; when several rows match, only the first
        // one the iterator yields is returned.
        final Expression pkCond = this.theRightWaspExprData.and(idCond.and(outputCond));
        // creates Query instance
        final Query query = new Query(pkCond);
        try {
          // executes the query
          final ResultSetIterator iter = query.execute();
          if (iter.hasNext()) {
            return (DbSequenceData) iter.next();
          } else {
            return null;
          }
        } finally {
          // closes the query
          query.close();
        }
      } catch (PersistenceException e) {
        throw new PersistentStorePersistenceException(e);
      }
    } finally {
      DbTerminator.suspendTx(terminator);
    }
  }

  public SequenceData findSequence(String prefix, boolean output)
      throws PersistentStoreException {

    // A limit of 1 is passed; the first element of the list is the answer, or null when it is
    // empty.
    final List sequences = findSequenceInternal(prefix, output, 1);
    if (sequences.size() == 0) {
      return null;
    } else {
      return (SequenceData) sequences.get(0);
    }
  }

  public List findSequences(String prefix, boolean output)
      throws PersistentStoreException {
    // Passes a limit of 0, where findSequence passes 1.
    return findSequenceInternal(prefix, output, 0);
  }

  private List findSequenceInternal(String prefix, final boolean output, final int limit)
      throws PersistentStorePersistenceException {
    final DbTerminator terminator = DbTerminatorHelper.ensureTx();
    try {
      try {
        final Expression outputCond = DbSequenceData.OUTPUT_FIELD.equal(output);
        final Query query;
        // With a null or empty prefix, no id condition is added, so every sequence of this
        // instance with the given output flag qualifies.
        if (prefix != null && !prefix.equals("")) {
          // Escaping happens before the trailing % is appended, so the appended wildcard stays a
          // wildcard; for example prefix "ab" gives pattern "ab%", matching "ab" and "abc".
          prefix = PersistentField.escapeLikePattern(prefix);
          final Expression idCond =
              DbSequenceData.ID_FIELD.like(prefix + "%");
          final Expression cond = this.theRightWaspExprData.and(outputCond.and(idCond));
          query = new Query(cond, DbSequenceData.class, null, limit);
        } else {
          query = new Query(this.theRightWaspExprData.and(outputCond), DbSequenceData.class, null, limit);
        }
        try {
          // Results keep the order the iterator yields, since no OrderBy is given.
          final List results = new ArrayList();
          final ResultSetIterator iter = query.execute();
          while (iter.hasNext()) {
            results.add(iter.next());
          }
          return results;
        } finally {
          query.close();
        }
      } catch (PersistenceException e) {
        throw new PersistentStorePersistenceException(e);
      }
    } finally {
      DbTerminator.suspendTx(terminator);
    }
  }


  public String[] findSequenceIDs(final String endpointPath, final boolean output)
      throws PersistentStoreException {
    final DbTerminator terminator = DbTerminatorHelper.ensureTx();
    try {
      try {
        final Expression endpointPathCond =
            DbSequenceData.ENDPOINT_PATH_FIELD.equal(endpointPath);
        final Expression outputCond = DbSequenceData.OUTPUT_FIELD.equal(output);
        final Expression cond = endpointPathCond.and(outputCond).and(this.theRightWaspExprData);
        final Query query = new Query(cond, DbSequenceData.ID_FILTER);
        try {
          final List results = new ArrayList();
          final ResultSetIterator iter = query.execute();
          while (iter.hasNext()) {
            final DbSequenceData curSeqData = (DbSequenceData) iter.next();
            // Only the id is kept; when nothing matches, an empty array is returned rather than
            // null.
            results.add(curSeqData.idPK);
          }
          final String[] ss =
              (String[]) results.toArray(new String[results.size()]);
          return ss;
        } finally {
          query.close();
        }
      } catch (PersistenceException e) {
        throw new PersistentStorePersistenceException(e);
      }
    } finally {
      DbTerminator.suspendTx(terminator);
    }
  }

  /**
   * The owner (queue id) of the first queue entry of the sequence, in any wasp instance, or null.
   */
  public String findSequenceOwner(final String id, final boolean output)
      throws PersistentStoreException {
    final DbTerminator terminator = DbTerminatorHelper.ensureTx();
    try {
      // No instance condition here, so entries from every wasp instance are searched.
      final Expression cond = DbSequenceQueue.ID_PERS_FIELD.equal(id).and(DbSequenceQueue.OUTPUT_PERS_FIELD.equal(output));
      final Query query = new Query(cond, DbSequenceQueue.class, null, 1);
      try {
        final ResultSetIterator iter = query.execute();
        return iter.hasNext() ? ((DbSequenceQueue) iter.next()).queueIdPK : null;
      } finally {
        query.close();
      }
    } catch (PersistenceException e) {
      throw new PersistentStorePersistenceException(e);
    } finally {
      DbTerminator.suspendTx(terminator);
    }
  }

  /**
   * The name of the wasp instance whose stored sequence has the id, output or input (either when output is null), in
   * any wasp instance, or null.
   */
  public String findSequenceOwnerInstance(final String id, final Boolean output)
      throws PersistentStoreException {
    final DbTerminator terminator = DbTerminatorHelper.ensureTx();
    try {
      Expression cond = DbSequenceData.ID_FIELD.equal(id);
      // A null output adds no output condition, so input and output sequences both match.
      if (output != null) cond = cond.and(DbSequenceData.OUTPUT_FIELD.equal(output.booleanValue()));
      final Query query = new Query(cond, DbSequenceData.class, null, 1);
      try {
        final ResultSetIterator iter = query.execute();
        // The stored instance number is turned into a name through WaspInstanceHelper.
        return iter.hasNext() ? WaspInstanceHelper.instanceName(((DbSequenceData) iter.next()).waspInstancePK) : null;
      } finally {
        query.close();
      }
    } catch (PersistenceException e) {
      throw new PersistentStorePersistenceException(e);
    } finally {
      DbTerminator.suspendTx(terminator);
    }
  }

  public void removeSequence(final String id, final boolean output)
      throws PersistentStoreException {
    final DbTerminator terminator = DbTerminatorHelper.ensureTx();
    try {
      // The sequence row is deleted first, then its queue entries; both deletes run inside the
      // same ensured transaction.
      final Expression deleteCond = DbSequenceData.ID_FIELD.equal(id).
          and(DbSequenceData.OUTPUT_FIELD.equal(output));
      final DeleteQuery dq =
          new DeleteQuery(this.theRightWaspExprData.and(deleteCond));
      dq.execute();
      final Expression deleteFromQueueCond = DbSequenceQueue.ID_PERS_FIELD.equal(id)
          .and(DbSequenceQueue.OUTPUT_PERS_FIELD.equal(output));
      // Removes the entry from every queue of this instance, unlike the three-argument
      // removeSequence, which removes it from one queue.
      final DeleteQuery queueDq =
          new DeleteQuery(theRightWaspExprQueue.and(deleteFromQueueCond));
      queueDq.execute();
    } catch (PersistenceException e) {
      throw new PersistentStorePersistenceException(e);
    } finally {
      DbTerminator.suspendTx(terminator);
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Queue related methods
  ///////////////////////////////////////////////////////////////////

  public void enqueueSequence(final String id, final boolean output,
                              final String queueId, final long priority)
      throws PersistentStoreException {
    // The record is built before the transaction is ensured, so nothing here needs a suspend if
    // construction fails.
    final DbSequenceQueue queueData =
        new DbSequenceQueue(super.waspInstance, id, output, queueId, priority);
    final DbTerminator terminator = DbTerminatorHelper.ensureTx();
    try {
      try {
        // Inserts through the shared persistence manager directly; a duplicate or failed insert
        // surfaces as PersistentStorePersistenceException.
        DbPersistentStore.persMgr.insert(queueData);
      } catch (PersistenceException e) {
        throw new PersistentStorePersistenceException(e);
      }
    } finally {
      DbTerminator.suspendTx(terminator);
    }
  }

  public void updateSequence(final String id, final boolean output,
                             final String queueId, final long priority)
      throws PersistentStoreException {
    final DbSequenceQueue queueData =
        new DbSequenceQueue(super.waspInstance, id, output, queueId, priority);
    // The update count is not checked, so a missing queue entry raises no error here.
    this.updateCommon(queueData, null);
  }

  public void removeSequence(final String id, final boolean output,
                             final String queueId)
      throws PersistentStorePersistenceException {
    final DbTerminator terminator = DbTerminatorHelper.ensureTx();
    try {
      final Expression seqIdCond = DbSequenceQueue.ID_PERS_FIELD.equal(id);
      final Expression outputCond =
          DbSequenceQueue.OUTPUT_PERS_FIELD.equal(output);
      final Expression queueIdCond = DbSequenceQueue.QUEUE_ID_PERS_FIELD.equal(queueId);
      // Id, output flag and queue id together select the entry in one queue; the instance
      // condition is added below.
      final Expression deleteCond = seqIdCond.and(outputCond).and(queueIdCond);
      final DeleteQuery dq =
          new DeleteQuery(this.theRightWaspExprQueue.and(deleteCond));
      dq.execute();
    } catch (PersistenceException e) {
      throw new PersistentStorePersistenceException(e);
    } finally {
      DbTerminator.suspendTx(terminator);
    }
  }

  public QueueRecord getFirstSequence(final String queueId)
      throws PersistentStoreException {
    final DbTerminator terminator = DbTerminatorHelper.ensureTx();
    try {
      try {
        final Expression chooseQueue =
            DbSequenceQueue.QUEUE_ID_PERS_FIELD.equal(queueId);
        final OrderBy order = new OrderBy();
        // Highest priority first with limit 1; for example entries with priorities 5 and 9 give
        // the one with 9, and ties depend on the row order the database returns.
        order.addDesc(DbSequenceQueue.PRIORITY_PERS_FIELD);
        final Query firstInQueue = new Query(this.theRightWaspExprQueue.and(chooseQueue),
                                             QueueRecordImpl.class, order, 1);
        try {
          final ResultSetIterator i = firstInQueue.execute();
          if (i.hasNext()) {
            return (QueueRecord) i.next();
          } else {
            return null;
          }
        } finally {
          firstInQueue.close();
        }
      } catch (PersistenceException e) {
        throw new PersistentStorePersistenceException(e);
      }
    } finally {
      DbTerminator.suspendTx(terminator);
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Inner classes
  ///////////////////////////////////////////////////////////////////

  public static class QueueRecordImpl implements QueueRecord {
    public String idPK;
    public boolean outputPK;
    public long priority;

    public String getID() {
      return idPK;
    }

    public boolean isOutput() {
      return outputPK;
    }

    public long getPriority() {
      return priority;
    }

    public String toString() {
      return "QueueRecordImpl: id=" + idPK + " output=" + outputPK +
          " priority=" + priority;
    }
  }

}
