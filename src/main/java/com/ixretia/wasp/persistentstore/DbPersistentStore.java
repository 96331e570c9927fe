/*
 * Runs database writes for persistent stores through one shared PersistenceManager. insertCommon,
 * updateCommon and updateSqlCommon take a terminator from DbTerminatorHelper.ensureTx before the
 * write and hand it to DbTerminator.suspendTx in a finally block, so it is handed back whether the
 * write succeeds or fails. updateSqlCommonStatic does the raw SQL work inside its own read-write
 * transaction from the database's TransactionManager. SQL, core and persistence failures reach
 * callers as PersistentStorePersistenceException.
 */
package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.PersistenceSqlException;
import com.ixretia.persistence.query.Constant;
import com.ixretia.persistence.query.PersistentFieldFilter;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.ixretia.wasp.transaction.db.DbTerminator;

public abstract class DbPersistentStore {
    protected final static PersistenceManager persMgr = PersistenceManager
            .getInstance();

    /**
     * Instance number fixed at construction and readable by subclasses.
     */
    protected final int waspInstance;

    DbPersistentStore(int waspInstance) {
        this.waspInstance = waspInstance;
    }

    final void insertCommon(Object value)
        throws PersistentStorePersistenceException
    {
        // The terminator must be taken before the write so the finally block can pass this same
        // one to suspendTx, even when insert throws.
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {
            persMgr.insert(value);

        } catch (PersistenceException pe) {
            throw new PersistentStorePersistenceException(pe);
        } finally {
            DbTerminator.suspendTx(terminator);
        }
    }

    final int updateCommon(Object value, PersistentFieldFilter filter)
        throws PersistentStorePersistenceException
    {
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {

            // The inner try wraps the persistence failure first, and the outer finally still runs
            // suspendTx before the wrapped exception reaches the caller; on success the caller
            // gets the count returned by update.
            try {
                return persMgr.update(value, filter);
            } catch (PersistenceException pe) {
                throw new PersistentStorePersistenceException(pe);
            }
        } finally {
            DbTerminator.suspendTx(terminator);
        }
    }

    final int updateSqlCommon(String pstmtSql, Constant[] params)
        throws PersistentStorePersistenceException
    {
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {
            return updateSqlCommonStatic(pstmtSql, params);
        } finally {
            DbTerminator.suspendTx(terminator);
        }
    }

    /**
     * Opens a transaction of its own and needs no terminator, so DbPersistentStoreManagement can
     * call it statically; it returns the row count from executeUpdate.
     */
    final static int updateSqlCommonStatic(String pstmtSql, Constant[] params)
        throws PersistentStorePersistenceException
    {
        try {
            TransactionManager tx = persMgr.getDatabase().getTransactionManager();
            tx.beginReadWrite();
            // Stays false until commit succeeds, so a throw from prepare, binding, execute or
            // commit leaves it false and the finally rolls back.
            boolean completed = false;
            try {
                ConnectionMonitor conn = tx.getConnection();
                PreparedStatement ps = null;
                int cnt;
                try {
                    ps = conn.prepareStatement(pstmtSql);
                    // Null params means a statement with no placeholders; JDBC parameter indices
                    // start at 1, so params[0] binds to the first placeholder.
                    if (params != null) {
                        for (int i = 0; i < params.length; ++i) {
                            params[i].setPrepStmtParam(ps, i + 1);
                        }
                    }
                    cnt = ps.executeUpdate();
                } finally {
                    // ps is still null if prepareStatement threw, so only a statement that was
                    // actually prepared is closed, and it is closed before commit.
                    if (ps != null) {
                        conn.close(ps);
                    }
                }
                tx.commit();
                completed = true;
                return cnt;
            } finally {
                if (completed == false) {
                    tx.rollback();
                }
            }
        } catch (SQLException e) {
            // Each checked failure is wrapped into its persistence counterpart and then into the
            // store exception; runtime exceptions pass through unwrapped after the rollback.
            throw new PersistentStorePersistenceException(new PersistenceSqlException(e));
        } catch (DatabaseCoreException e) {
            throw new PersistentStorePersistenceException(new PersistenceDbCoreException(e));
        } catch (PersistenceException e) {
            throw new PersistentStorePersistenceException(e);
        }
    }

}
