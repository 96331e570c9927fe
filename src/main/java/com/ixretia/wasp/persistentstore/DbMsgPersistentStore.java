/*
 * Supplies the database operations shared by the message stores: deleting all rows of one sequence
 * for one instance, reading a single message row, and iterator wrappers that release the query
 * behind a result set. Each operation calls DbTerminatorHelper.ensureTx first and passes the
 * returned terminator to DbTerminator.suspendTx in a finally block. Persistence failures are
 * rethrown as PersistentStorePersistenceException, or as an unchecked wrapper inside iterators.
 */
package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.ResultSetIterator;
import com.ixretia.persistence.query.DeleteQuery;
import com.ixretia.persistence.query.Expression;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.PersistentFieldFilter;
import com.ixretia.persistence.query.Query;

import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.transaction.db.DbTerminator;

/**
 * Super class for destination or source store using DB
 **/
abstract class DbMsgPersistentStore extends DbPersistentStore {
    static private com.garnetor.debug.Category log =
        com.garnetor.debug.Category.getCategory("com.ixretia.wasp.persistentstore.DbMsgPersistentStore");

    DbMsgPersistentStore(int waspInstance) {
        super(waspInstance);
    }

    /**
     * Delete all messages based on waspInstancePK and sequenceIdPK
     **/
    static final void deleteAll(Expression waspInstanceExpr, PersistentField persistentField, String sequenceId)
        throws PersistentStoreException {
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {
            // The condition is the instance expression AND the sequence field equal to sequenceId,
            // so rows of the same sequence that belong to another instance are left alone.
            Expression deleteCond = waspInstanceExpr.and(persistentField.equal(sequenceId));

            DeleteQuery deleteQ = new DeleteQuery(deleteCond);
            deleteQ.execute();
        } catch (PersistenceException e) {
            // Callers only see the store's exception type, never the raw persistence exception.
            throw new PersistentStorePersistenceException(e);
        } finally {
            DbTerminator.suspendTx(terminator);
        }
    }

    final Object selectCommon(Expression waspInstanceExpr, PersistentField sequenceIdField, String sequenceId,
        PersistentField messageNumberField, long messageNumber, PersistentFieldFilter resultFilter,
        ClassLoader classLoader) throws PersistentStoreException {
        DbTerminator terminator = DbTerminatorHelper.ensureTx();
        try {
            Expression seqCond = sequenceIdField.equal(sequenceId);
            Expression msgNumCond = messageNumberField.equal(messageNumber);

            // Rows must match the instance, the sequence and the message number; resultFilter
            // limits which fields are loaded into the returned object.
            Query getQ = new Query(waspInstanceExpr.and(seqCond.and(msgNumCond)), resultFilter);
            Object result;
            try {
                ResultSetIterator rows = getQ.execute(classLoader);

                // Only the first matching row is used; if there is no row, a
                // PersistentStoreException naming the sequence and number is thrown.
                if (rows.hasNext()) {
                    result = rows.next();
                } else {
                    throw new PersistentStoreException((new StringBuffer()).append(
                            "Record for msg: seq=").append(sequenceId).append(", num=").append(
                            messageNumber).append(" not found in DB").toString());
                }
            } finally {
                // The query is closed whether or not a row was found, before the result is
                // returned.
                getQ.close();
            }

            return result;
        } catch (PersistenceException e) {
            throw new PersistentStorePersistenceException(e);
        } finally {
            DbTerminator.suspendTx(terminator);
        }
    }

    /**
     * Wraps a ResultSetIterator; closes it when the iteration ends or fails
     * and rethrows PersistenceExceptions as runtime exceptions.
     **/
    abstract static class ResultSetIteratorWrapper implements java.util.Iterator {
        private ResultSetIterator wrappedIterator;

        ResultSetIteratorWrapper(ResultSetIterator wrappedIterator) {
            if (wrappedIterator == null) {
                throw new NullPointerException("Param wrappedIterator is null");
            }

            this.wrappedIterator = wrappedIterator;
        }

        public boolean hasNext() {
            try {
                boolean result = wrappedIterator.hasNext();

                // Reaching the end closes the query, so a caller that reads every element never
                // has to close it.
                if (!result) {
                    close();
                }
                return result;
            } catch (PersistenceException e) {
                // Iterator methods cannot declare PersistenceException, so resources are released
                // first and the error is rethrown unchecked.
                close();
                throw new org.garnetor.util.RuntimeWrappedException(e);
            }
        }

        public java.lang.Object next() {
            try {
                return wrappedIterator.next();
            } catch (PersistenceException e) {
                close();
                throw new org.garnetor.util.RuntimeWrappedException(e);
            }
        }

        public void remove() {
            try {
                wrappedIterator.remove();
            } catch (PersistenceException e) {
                close();
                throw new org.garnetor.util.RuntimeWrappedException(e);
            }
        }

        /**
         * Can be called again after the end has been reached, so implementations must tolerate
         * repeated calls.
         */
        abstract void close();
    }

    static class QueryResultSetIteratorWrapper extends ResultSetIteratorWrapper {
        private Query query;

        QueryResultSetIteratorWrapper(Query query, ClassLoader loader) throws PersistenceException {
            // The query runs inside the constructor; if execute throws, no wrapper exists and the
            // caller must close the query, as the destination store's select does.
            super(query.execute(loader));
            this.query = query;
        }

        void close() {
            if (query != null) {
                try {
                    DbTerminator terminator = DbTerminatorHelper.ensureTx();
                    try {
                        query.close();
                    } finally {
                        DbTerminator.suspendTx(terminator);
                    }
                    // Cleared only after a successful close, so later calls do nothing, while a
                    // failed close leaves the query set for finalize to retry.
                    query = null;
                } catch (PersistenceException e) {
                    throw new org.garnetor.util.RuntimeWrappedException(e);
                } catch (PersistentStorePersistenceException e) {
                    // Both exception types are wrapped unchecked because close is reached from the
                    // iterator methods.
                    throw new org.garnetor.util.RuntimeWrappedException(e);
                }
            }
        }

        protected void finalize() throws Throwable {
            try {
                if (query != null) {
                    // This is a fallback for an iteration abandoned before its end: the leftover
                    // query is logged and closed without ensureTx.
                    log.debug(
                        (new StringBuffer()).append("There was as unclosed itaration for: ").append(query).toString());
                    query.close();
                }
            } finally {
                super.finalize();
            }
        }

    }
}
