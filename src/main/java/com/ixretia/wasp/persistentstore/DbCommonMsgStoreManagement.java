/*
 * Provides shared query and delete logic for a table of stored messages, leaving the concrete
 * table, its key fields, row conversion and the input/output flag to subclasses through abstract
 * hooks. Every public method calls ensureInit() first and then builds a filter from the sequence
 * id, an optional WASP instance and an optional message-number range. Selects and most deletes go
 * through Expression, Query and DeleteQuery objects, while the endpoint deletes and the
 * delete-everything case assemble SQL text with positional constants. A WASP instance name that
 * translates to -1 yields an empty result or a count of 0 without querying.
 */
package com.ixretia.wasp.persistentstore;

import com.garnetor.debug.Category;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.ResultSetIterator;
import com.ixretia.persistence.query.Constant;
import com.ixretia.persistence.query.DeleteQuery;
import com.ixretia.persistence.query.Expression;
import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement;

/**
 *  SQL helper for common operations over persistent message storage & management.
 */
abstract class DbCommonMsgStoreManagement extends DbPersistentStoreManagement
implements PersistentMessageStoreManagement {

    /** Category for logging */
    private static Category log = Category.getCategory("com.ixretia.wasp.persistentstore.DbCommonMsgStoreManagement");

    /**
     * Called at the start of every public method here, before any field or table accessor is used.
     */
    protected abstract void ensureInit();
    /**
     * Its getName() is used directly as the table name in hand-built DELETE statements, just as
     * each field's name() is used as a column name.
     */
    protected abstract PersistentClass getMsgPersistentClass();

    protected abstract PersistentField getWaspInstanceField();
    protected abstract PersistentField getSequecneIdField();
    protected abstract PersistentField getMessageNumField();

    /**
     * Used by select(ClassLoader) for each row, whereas the sequence-filtered selects convert rows
     * with wrapPersistentClassInstance instead.
     */
    protected abstract Serializable extractMessageDataFromPersistentClass(Object persistentClass);

    /**
     * It converts pers. class to PersistentMessageData.
     */
    protected abstract PersistentMessageData wrapPersistentClassInstance (Object persObj);

    /**
     * The result is compared with DbSequenceData.OUTPUT_FIELD in the endpoint subquery, so an
     * endpoint delete only removes messages whose sequence row has the same direction flag.
     */
    protected abstract boolean messagesAreOutput();

	public int clear() {
        // Empties the whole table for every WASP instance and returns whatever count clearTables
        // reports.
        ensureInit(); return clearTables(new PersistentClass[] { getMsgPersistentClass() });
	}

    public Iterator select(ClassLoader cl) {
        ensureInit();
        try {
            // Restricts rows to the current WASP instance, passing the value from
            // getWaspInstance() to the field comparison as is.
            Expression selectWhere = getWaspInstanceField().equal(WaspInstanceHelper.getWaspInstance());
            Query selectQuery = new Query(selectWhere);
            try {
                // Rows are copied into a list before the finally block closes the query, so the
                // returned iterator stays usable after the result set is closed.
                ArrayList retVal = new ArrayList();
                ResultSetIterator it = selectQuery.execute(cl);
                while (it.hasNext()) {
                    Object pers = it.next();
                    retVal.add(extractMessageDataFromPersistentClass(pers));
                }
                return retVal.iterator();
            } finally {
                selectQuery.close();
            }
        } catch( PersistenceException pe) {
            // The method declares no checked exceptions, so the persistence failure is logged and
            // rethrown unchecked.
            log.warn("Select failed", pe);
            throw new RuntimeWrappedException(pe);
        }
    }

    public Collection select(String sequence, String waspInstance, ClassLoader loader) throws PersistentStoreException {
        ensureInit();
        Expression where = getSequecneIdField().equal(sequence);
        where = addWaspInstance(where, waspInstance);
        // Null means the WASP instance name could not be translated, so no row can match and an
        // empty list is returned without a query.
        if (where == null) {
            return new ArrayList(1);
        }
        return getDbSourceDataWrapperListFrom(where, loader);
    }

    public Collection select(String sequence, long numberFrom, long numberTo, String waspInstance, ClassLoader loader) throws PersistentStoreException {
        ensureInit();
        Expression where = getSequecneIdField().equal(sequence);
        where = addWaspInstance(where, waspInstance);
        // This null check must come before addMessageRange, which would otherwise call and() on a
        // null expression.
        if (where == null) {
            return new ArrayList(1);
        }
        where = addMessageRange(where, numberFrom, numberTo);
        return getDbSourceDataWrapperListFrom(where, loader);
    }

    public int deleteForAnyInstance(String waspInstance) throws PersistentStorePersistenceException {
        ensureInit();
        // Here a null instance deletes every row of the table through parameterless SQL, unlike
        // the other deletes, where null only drops the instance filter.
        if (waspInstance == null) { // delete all for any WASP instance
            String sql = "DELETE FROM " + getMsgPersistentClass().getName();
            return updateSqlCommon(sql, (Constant[])null);
        }
        // delete for some WASP instance
        int waspInstanceId = WaspInstanceHelper.translateWaspInstance(waspInstance);
        // An unknown instance name has no rows, so nothing is deleted and 0 is returned.
        if (waspInstanceId == -1) {
            return 0;
        }
        Expression e = getWaspInstanceField().equal(waspInstanceId);
        DeleteQuery dq = new DeleteQuery(e);
        try {
            return dq.execute();
        } catch (PersistenceException t) {
            throw new PersistentStorePersistenceException(t);
        }
    }

    public int delete(String sequence, String waspInstance) throws PersistentStoreException {
        ensureInit();
        Expression where = createWhereForId(sequence, waspInstance);
        // Zero is returned without touching the database when the instance name cannot be
        // translated.
        if (where == null) {
            return 0;
        }
        return deleteForWhere(where);
    }

    public int delete(String sequence, long numberFrom, long numberTo, String waspInstance)
    throws PersistentStoreException {
        ensureInit();
        Expression where = createWhereForId(sequence, waspInstance);
        if (where == null) {
            return 0;
        }
        where = addMessageRange(where, numberFrom, numberTo);
        return deleteForWhere(where);
    }

    public int deleteByPrefix(String sequencePrefix, long numberFrom, long numberTo,
                              String waspInstance) throws PersistentStoreException {
        ensureInit();
        // Matches sequence ids through LIKE with the pattern from createPrefixForLike, combined
        // with the same instance rule that createWhereForId uses.
        Expression where = createWhereForPrefix(sequencePrefix, waspInstance);
        if (where == null) {
            return 0;
        }
        where = addMessageRange(where, numberFrom, numberTo);
        return deleteForWhere(where);
    }

    public int deleteByPrefix(String sequencePrefix, String waspInstance)
    throws PersistentStoreException {
        ensureInit();
        Expression where = createWhereForPrefix(sequencePrefix, waspInstance);
        if (where == null) {
            return 0;
        }
        return deleteForWhere(where);
    }

    public int deleteByEndpoint(String endpoint, String sequencePrefix, long numberFrom,
                                long numberTo, String waspInstance) throws PersistentStoreException {
        ensureInit();
        PstmtConstantsPair pair = createPstmtForEndpoint(endpoint, sequencePrefix, waspInstance);
        if (pair == null) {
            return 0;
        }
        // SQL BETWEEN includes both ends, so numberFrom 5 and numberTo 8 deletes messages 5, 6, 7
        // and 8; the clause is appended after the closing parenthesis of the endpoint subquery.
        String enhPstmt = pair.pstmt + " AND "
                          + getMessageNumField().name() + " BETWEEN ? AND ?";
        // The list belongs to this call's pair, and the two range constants are added last because
        // their placeholders are the last ones in the statement.
        List constants = pair.constants;
        constants.add(Constant.valueOf(numberFrom));
        constants.add(Constant.valueOf(numberTo));
        return updateSqlCommon(enhPstmt, constants);
    }

    public int deleteByEndpoint(String endpoint, String sequencePrefix, String waspInstance)
    throws PersistentStoreException {
        ensureInit();
        PstmtConstantsPair pair = createPstmtForEndpoint(endpoint, sequencePrefix, waspInstance);
        if (pair == null) {
            return 0;
        }
        return updateSqlCommon(pair.pstmt, pair.constants);
    }

    /**
     * Runs the query with the given class loader and converts each row through
     * wrapPersistentClassInstance, copying all results before the query is closed; persistence
     * failures become PersistentStorePersistenceException.
     */
    private List getDbSourceDataWrapperListFrom(Expression where, ClassLoader cl)
    throws PersistentStoreException {
        try {
            Query query = new Query(where);
            try {
                List result = new ArrayList();
                ResultSetIterator iterator = query.execute(cl);
                while (iterator.hasNext()) {
                    Object persS = iterator.next();
                    result.add(wrapPersistentClassInstance(persS));
                }
                return result;
            } finally {
                query.close();
            }
        } catch (PersistenceException t) {
            throw new PersistentStorePersistenceException(t);
        }
    }

    /**
     * A null instance adds no filter, so rows of every instance match; an untranslatable name
     * returns null to signal that nothing can match, and callers must check for it before adding
     * more terms.
     */
    private Expression addWaspInstance(Expression where, String waspInstance)
    throws PersistentStorePersistenceException {
        if (waspInstance == null) {
            return where;
        }
        int waspInstanceId = WaspInstanceHelper.translateWaspInstance(waspInstance);
        if (waspInstanceId == -1) {
            return null;
        }
        return where.and(getWaspInstanceField().equal(waspInstanceId));
    }

    private Expression addMessageRange(Expression where, long numberFrom, long numberTo) {
        Expression msgRangeExpr = getMessageNumField().between(numberFrom, numberTo);
        return where.and(msgRangeExpr);
    }

    private Expression createWhereForId(String sequence, String waspInstance)
    throws PersistentStorePersistenceException {
        Expression where = getSequecneIdField().equal(sequence);
        return addWaspInstance(where, waspInstance);
    }

    private Expression createWhereForPrefix(String sequencePrefix, String waspInstance)
    throws PersistentStorePersistenceException {
        Expression where = getSequecneIdField().like(createPrefixForLike(sequencePrefix));
        return addWaspInstance(where, waspInstance);
    }

    /**
     * Holds a parameterized SQL statement together with the constants for its placeholders, kept
     * in placeholder order.
     */
    private static class PstmtConstantsPair {

        String pstmt;
        List constants;

        public PstmtConstantsPair(String pstmt, List constants) {
            this.pstmt = pstmt;
            this.constants = constants;
        }
    }

    /**
     * Builds a DELETE whose WHERE clause ends in a correlated subquery, so a message row is
     * deleted only if a DbSequenceData row with the same instance and sequence id has the matching
     * output flag and endpoint path. Each optional clause ends in " AND ", leaving the subquery
     * condition to close the chain. With an instance translated to 3 and a prefix given, the
     * constants are 3, the LIKE pattern, the output flag and the endpoint, in that order; an
     * unknown instance returns null.
     */
    private PstmtConstantsPair createPstmtForEndpoint(String endpoint, String sequencePrefix,
                                               String waspInstance) throws PersistentStorePersistenceException {
        DbSequencePersistentStore.ensureTablesExist();
        StringBuffer pstmt = new StringBuffer();
        List constants = new ArrayList(4);
        pstmt.append("DELETE FROM " + getMsgPersistentClass().getName() + " "
                     + "WHERE ");
        // where for WASP instance
        if (waspInstance != null) {
            int waspInstanceId = WaspInstanceHelper.translateWaspInstance(waspInstance);
            if (waspInstanceId == -1) {
                return null;
            }
            pstmt.append(getWaspInstanceField().name() + "=? AND ");
            constants.add(Constant.valueOf(waspInstanceId));
        }
        // where for sequence prefix
        if (sequencePrefix != null) {
            pstmt.append(getSequecneIdField().name() + " LIKE ? AND ");
            constants.add(Constant.valueOf(createPrefixForLike(sequencePrefix)));
        }
        // where for endpoint
        pstmt.append("1 IN (SELECT 1");
        pstmt.append(" FROM " + DbSequenceData.PERS_CLASS.getName());
        // The join columns are written literally here, so they must match the waspInstancePK and
        // sequenceIdPK column names of the message table.
        pstmt.append(" WHERE DbSequenceData.waspInstancePK="
                     + getMsgPersistentClass().getName() + ".waspInstancePK");
        pstmt.append(" AND DbSequenceData.idPK="
                     + getMsgPersistentClass().getName() + ".sequenceIdPK");
        pstmt.append(" AND " + DbSequenceData.OUTPUT_FIELD.name() + "=?");
        constants.add(Constant.valueOf(messagesAreOutput()));
        pstmt.append(" AND " + DbSequenceData.ENDPOINT_PATH_FIELD.name() + "=?");
        constants.add(Constant.valueOf(endpoint));
        pstmt.append(")");
        return new PstmtConstantsPair(pstmt.toString(), constants);
    }
}
