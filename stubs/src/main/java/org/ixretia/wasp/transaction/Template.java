// Stand-in for the server core's transaction template API (org.ixretia.wasp.transaction).
package org.ixretia.wasp.transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs a checker and a worker in a transaction. A call made inside a running transaction joins it;
 * the outermost call commits the registered resources and the joined database transaction when the
 * worker returns, and rolls them back when it throws.
 */
public final class Template {

    private Template() {
    }

    public static Object invoke(Object holder, Checker checker, Worker worker,
            PropagationContext.TransactionListener listener) throws Exception {
        PropagationContext context = PropagationContext.getCurrent();
        if (context != null) {
            if (listener != null) {
                context.addTransactionListener(listener);
            }
            return run(checker, worker);
        }
        CurrentTransaction.enter();
        try {
            synchronized (holder != null ? holder : Template.class) {
                context = new PropagationContext();
                if (listener != null) {
                    context.addTransactionListener(listener);
                }
                PropagationContext.setCurrent(context);
                try {
                    Object result;
                    try {
                        result = run(checker, worker);
                    } catch (Exception e) {
                        rollback(context);
                        throw e;
                    } catch (Error e) {
                        rollback(context);
                        throw e;
                    }
                    complete(context);
                    return result;
                } finally {
                    PropagationContext.setCurrent(null);
                }
            }
        } finally {
            CurrentTransaction.leave();
        }
    }

    /** Begins the resource and has it committed or rolled back with the current transaction (one must run). */
    public static void registerNewResource(Resource resource) {
        PropagationContext context = PropagationContext.getCurrent();
        if (context == null) {
            throw new IllegalStateException("No transaction is running");
        }
        if (!context.resources.contains(resource)) {
            resource.begin();
            context.resources.add(resource);
        }
    }

    private static Object run(Checker checker, Worker worker) throws Exception {
        if (checker != null && !checker.check()) {
            return null;
        }
        return worker.work();
    }

    private static void complete(PropagationContext context) {
        for (Iterator it = new ArrayList(context.listeners).iterator(); it.hasNext();) {
            ((PropagationContext.TransactionListener) it.next()).beforeCompletion(context);
        }
        if (context.dbTransaction != null) {
            try {
                context.dbTransaction.commit();
            } catch (RuntimeException e) {
                context.dbTransaction = null;
                rollback(context);
                throw e;
            }
        }
        for (Iterator it = context.resources.iterator(); it.hasNext();) {
            ((Resource) it.next()).commit();
        }
        afterCompletion(context, PropagationContext.STATUS_COMMITTED);
    }

    private static void rollback(PropagationContext context) {
        if (context.dbTransaction != null) {
            context.dbTransaction.rollback();
        }
        List resources = context.resources;
        for (int i = resources.size() - 1; i >= 0; i--) {
            ((Resource) resources.get(i)).rollback();
        }
        afterCompletion(context, PropagationContext.STATUS_ROLLEDBACK);
    }

    private static void afterCompletion(PropagationContext context, int status) {
        for (Iterator it = new ArrayList(context.listeners).iterator(); it.hasNext();) {
            ((PropagationContext.TransactionListener) it.next()).afterCompletion(context, status);
        }
    }
}
