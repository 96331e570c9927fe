// Stand-in for the server core's transaction template API (org.ixretia.wasp.transaction).
package org.ixretia.wasp.transaction;

import java.util.ArrayList;
import java.util.List;

/** The transaction that a template invocation runs on this thread: its resources and listeners. */
public class PropagationContext {

    /** Told before and after the transaction completes; status 0 is a commit, 1 a rollback. */
    public interface TransactionListener {
        void beforeCompletion(PropagationContext context);

        void afterCompletion(PropagationContext context, int status);
    }

    public static final int STATUS_COMMITTED = 0;
    public static final int STATUS_ROLLEDBACK = 1;

    private static final ThreadLocal current = new ThreadLocal();

    final List resources = new ArrayList();
    final List listeners = new ArrayList();
    /** The database transaction that store calls in this transaction joined, or null. */
    Resource dbTransaction;

    /** The transaction running on this thread, or null. */
    public static PropagationContext getCurrent() {
        return (PropagationContext) current.get();
    }

    static void setCurrent(PropagationContext context) {
        current.set(context);
    }

    public void addTransactionListener(TransactionListener listener) {
        listeners.add(listener);
    }

    public Resource getDbTransaction() {
        return dbTransaction;
    }

    /** Binds the database transaction that commits or rolls back with this transaction. */
    public void setDbTransaction(Resource dbTransaction) {
        this.dbTransaction = dbTransaction;
    }
}
