/*
 * Holds one row of the sequence queue table, meaning a sequence, identified by id and output flag,
 * placed in a named queue of one wasp instance at a given priority. The static PersistentField
 * handles give DbSequencePersistentStore the column references it uses for conditions, deletes and
 * ordering. The public fields hold the column values.
 */
package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;

/**
 * Objects of this class represent records of the sequence queue table.
 */
public class DbSequenceQueue {
  /**
   * The field handles below look up columns by the exact names of the public fields, so renaming a
   * field means changing its string too.
   */
  static final PersistentClass PERS_CLASS = PersistentClass.getInstance(DbSequenceQueue.class);

  static final PersistentField WASP_INSTANCE_FIELD = PERS_CLASS.field("waspInstancePK");
  static final PersistentField ID_PERS_FIELD = PERS_CLASS.field("idPK");
  static final PersistentField OUTPUT_PERS_FIELD = PERS_CLASS.field("outputPK");
  static final PersistentField QUEUE_ID_PERS_FIELD = PERS_CLASS.field("queueIdPK");
  static final PersistentField PRIORITY_PERS_FIELD = PERS_CLASS.field("priority");

  /**
   * waspInstancePK, queueIdPK and priority are also named in the store's maxSeqPriorityIndex, so
   * the index must change with them.
   */
  public int waspInstancePK;
  public String idPK;
  public boolean outputPK;
  public String queueIdPK;
  public long priority;

  public DbSequenceQueue() {
  }

  /**
   * Built by enqueueSequence for inserts and by the queue overload of updateSequence for updates,
   * always with the store's own instance number.
   */
  public DbSequenceQueue(final int waspInstancePK,
                          final String idPK,
                          final boolean outputPK,
                          final String queueIdPK,
                          final long priority) {
    this.waspInstancePK = waspInstancePK;
    this.idPK = idPK;
    this.outputPK = outputPK;
    this.queueIdPK = queueIdPK;
    this.priority = priority;
  }

  public String toString() {
    return "DbSequenceQueue record: waspInstancePK=" + waspInstancePK +
        ", idPK=" + idPK + ", outputPK=" + outputPK + ", queueIdPK=" +
        queueIdPK + ", priority=" + priority;
  }
}
