// Stand-in for the server core's transaction template API (org.ixretia.wasp.transaction.db).
package org.ixretia.wasp.transaction.db;

import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceManager;

import java.sql.SQLException;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.transaction.PropagationContext;
import org.ixretia.wasp.transaction.Resource;

/**
 * Ends a database transaction that a store call began. Inside a template transaction the store
 * calls join one database transaction that completes with it, and ensureTx returns null; elsewhere
 * a call that finds no running database transaction begins one, and suspendTx commits it.
 */
public final class DbTerminator {
    private final TransactionManager tm;

    private DbTerminator(TransactionManager tm) {
        this.tm = tm;
    }

    public static DbTerminator ensureTx() throws DatabaseCoreException {
        final TransactionManager tm;
        try {
            tm = PersistenceManager.getInstance().getDatabase().getTransactionManager();
        } catch (PersistenceDbCoreException e) {
            throw (DatabaseCoreException) e.getCause();
        }
        PropagationContext context = PropagationContext.getCurrent();
        if (context != null) {
            if (context.getDbTransaction() == null) {
                tm.beginReadWrite();
                context.setDbTransaction(new Resource() {
                    public void begin() {
                    }

                    public void commit() {
                        try {
                            tm.commit();
                        } catch (SQLException e) {
                            throw new RuntimeWrappedException(e);
                        }
                    }

                    public void rollback() {
                        try {
                            tm.rollback();
                        } catch (SQLException e) {
                            throw new RuntimeWrappedException(e);
                        }
                    }
                });
            }
            return null;
        }
        if (tm.isActive()) {
            return null;
        }
        tm.beginReadWrite();
        return new DbTerminator(tm);
    }

    public static void suspendTx(DbTerminator terminator) {
        if (terminator != null) {
            try {
                terminator.tm.commit();
            } catch (SQLException e) {
                throw new RuntimeWrappedException(e);
            }
        }
    }
}
