/*
 * Holds helpers for store management that act on many rows at once rather than on one object. The
 * SQL update helpers delegate to DbPersistentStore.updateSqlCommonStatic, which opens its own
 * transaction. deleteForWhere runs a DeleteQuery, and createPrefixForLike builds a LIKE pattern.
 * clearTables deletes, in one transaction, the rows of the current instance from every given
 * table.
 */
package com.ixretia.wasp.persistentstore;

import com.garnetor.debug.Category;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.query.Constant;
import com.ixretia.persistence.query.DeleteQuery;
import com.ixretia.persistence.query.Expression;
import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.sequence.PersistentStoreException;

abstract class DbPersistentStoreManagement {

    private static Category log = Category.getCategory(
            "com.ixretia.wasp.persistentstore.DbPersistentStoreManagement");

    /**
     * Converts the list to a Constant array: an element that is not a Constant makes toArray throw
     * ArrayStoreException, and a null list throws NullPointerException.
     */
    final static int updateSqlCommon(String pstmtSql, List params)
            throws PersistentStorePersistenceException
    {
        return updateSqlCommon(pstmtSql, (Constant[])params.toArray(new Constant[params.size()]));
    }

    /**
     * Skips the DbTerminator handling that DbPersistentStore.updateSqlCommon adds, so the work
     * runs only inside the transaction the static method opens.
     */
    final static int updateSqlCommon(String pstmtSql, Constant[] params)
            throws PersistentStorePersistenceException
    {
        return DbPersistentStore.updateSqlCommonStatic(pstmtSql, params);
    }

    /**
     * Returns the count from DeleteQuery.execute and rethrows persistence failures wrapped as
     * PersistentStorePersistenceException.
     */
    final int deleteForWhere(Expression where) throws PersistentStoreException {
        try {
            DeleteQuery dq = new DeleteQuery(where);
            return dq.execute();
        } catch (PersistenceException pe) {
            throw new PersistentStorePersistenceException(pe);
        }
    }

    /**
     * Applies escapeLikePattern to the prefix before adding '%', so the pattern matches values
     * that start with the literal prefix; a prefix that escapeLikePattern leaves as it is, such as
     * "seq", gives "seq%".
     */
    final String createPrefixForLike(String prefix) {
        prefix = PersistentField.escapeLikePattern(prefix);
        return new StringBuffer().append(prefix).append("%").toString();
    }

    /**
     * Deletes through one Statement in one transaction and sums the executeUpdate counts. Two
     * tables holding 3 and 5 rows of this instance return 8, and an empty array commits and
     * returns 0.
     */
    static int clearTables(PersistentClass[] tableClasses) {
        try {
            PersistenceManager pm = PersistenceManager.getInstance();
            TransactionManager tx = pm.getDatabase().getTransactionManager();
            tx.beginReadWrite();
            boolean completed = false;
            try {
                ConnectionMonitor conn = tx.getConnection();
                Statement stmt = null;
                int deletedRows = 0;
                try {
                    stmt = conn.createStatement();
                    // The table name comes from each class's getName, and only rows whose
                    // waspInstancePK equals WaspInstanceHelper.getWaspInstance are removed.
                    for (int cnt = 0; cnt < tableClasses.length; cnt++) {
                        deletedRows +=
                                stmt.executeUpdate("DELETE FROM " +
                                        tableClasses[cnt].getName() +
                                        " WHERE waspInstancePK=" +
                                        WaspInstanceHelper.getWaspInstance());
                    }
                } finally {
                    if (stmt != null) {
                        conn.close(stmt);
                    }
                }
                tx.commit();
                completed = true;

                return deletedRows;
            } finally {
                // A failed delete in any table skips the commit, so deletes already done in
                // earlier tables are rolled back too.
                if (completed == false) {
                    tx.rollback();
                }
            }
        } catch (PersistenceDbCoreException e) {
            // Each failure type is logged the same way and rethrown unchecked, so callers of
            // clearTables need no throws clause.
            log.warn("Clean failed", e);
            throw new RuntimeWrappedException(e);
        } catch (DatabaseCoreException e) {
            log.warn("Clean failed", e);
            throw new RuntimeWrappedException(e);
        } catch (SQLException e) {
            log.warn("Clean failed", e);
            throw new RuntimeWrappedException(e);
        }
    }
}
