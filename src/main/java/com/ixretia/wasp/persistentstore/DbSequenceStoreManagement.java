/*
 * Provides the management operations for stored sequences: it lists and deletes sequence rows by
 * owning instance, endpoint, id or id prefix. Each public method first calls ensureInit so that
 * the tables exist. Each one then turns an optional instance name into a numeric id, where -1
 * means no instance filter. It builds a query expression through the private createWhere and
 * addDirection helpers. Reads go through createResultListFromQuery, which materialises the rows
 * and closes the query. Deletes remove the matching queue rows before the sequence-data rows they
 * belong to.
 */
package com.ixretia.wasp.persistentstore;

import com.garnetor.debug.Category;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.ResultSetIterator;
import com.ixretia.persistence.query.Constant;
import com.ixretia.persistence.query.Expression;
import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement;

public class DbSequenceStoreManagement extends DbPersistentStoreManagement implements PersistentSequenceStoreManagement
{
	private static Category log = Category.getCategory("com.ixretia.wasp.persistentstore.DbSequenceStoreManagement");

	/**
	 * Read without the lock by nothing else, but kept volatile so a set flag is seen across
	 * threads. It stays false after a failed table check, so the next call retries.
	 */
	private volatile boolean initialized = false; 

	/**
	 * Synchronized so that concurrent first calls run the table creation only once. A
	 * PersistentStoreException becomes an unchecked RuntimeWrappedException, so callers of methods
	 * without a throws clause still see the failure.
	 */
	private synchronized void ensureInit() {
		if (initialized) { 
			return;
		}
		try {
    		DbSequencePersistentStore.ensureTablesExist();
		} catch (PersistentStoreException e) {
		    throw new RuntimeWrappedException("Initization failed", e);
		}
    	initialized = true;
	}

	public void clear() {
		ensureInit();
	    clearTables(new PersistentClass[]{
	    	DbSequenceData.PERS_CLASS, 
	        DbSequenceQueue.PERS_CLASS });
	}

    /**
     * Lists the rows of the current instance only. Unlike the other select methods it returns the
     * rows without passing them through DbSequenceData.withDirection. All rows are copied into a
     * list before the query is closed in the finally block, so the iterator stays usable after
     * close. A PersistenceException is logged and rethrown unchecked.
     */
    public Iterator select()  {
    	ensureInit();
    	try {
	        Expression waspInstanceCond = DbSequenceData.WASP_INSTANCE_FIELD.equal(WaspInstanceHelper.getWaspInstance());
	        Query getSeqQ = new Query(waspInstanceCond);
	        try {
		        List results = new ArrayList();
		        ResultSetIterator i = getSeqQ.execute();
		        while (i.hasNext()) {
		            DbSequenceData cc = (DbSequenceData) i.next();
	        		results.add(cc);
		        }
	        	return results.iterator();
	        } finally {
	            getSeqQ.close();
	        }
        } catch (PersistenceException e) {
            log.warn("Select failed", e);
            throw new RuntimeWrappedException(e);
        }
    }

	public Collection selectAll(String waspInstance) throws PersistentStoreException {
		ensureInit();
		// A null instance name means every instance, so the query has no condition.
		if (waspInstance == null) {
			Query getQ = new Query(DbSequenceData.class);
			return createResultListFromQuery(getQ);
		}
		int waspId = WaspInstanceHelper.translateWaspInstance(waspInstance);
		// An unknown instance name yields an empty list instead of falling through to an
		// unfiltered query.
		if (waspId == -1) {
			return new ArrayList(1);
		}
		Expression where = DbSequenceData.WASP_INSTANCE_FIELD.equal(waspId);
		Query getQ = new Query(where);
		return createResultListFromQuery(getQ);
		
    }

	public Collection selectByEndpoint(String endpoint, String sequencePrefix, String waspInstance) throws PersistentStoreException {
		ensureInit();
		// -1 stays the value when no instance is given, and the where-builders then skip the
		// instance condition. A name that does not translate returns early, because passing -1 on
		// would widen the search to all instances.
		int waspId = -1;
		if (waspInstance != null) {
			waspId = WaspInstanceHelper.translateWaspInstance(waspInstance);
			if (waspId == -1) {
				return new ArrayList(1);
			}
		}
		Expression where = createWhereByEndpoint(endpoint, sequencePrefix, waspId);
		return createResultListFromWhere(where);
    }

    public Collection selectById(String id, SequenceDirection direction, String waspInstance) throws PersistentStoreException {
		ensureInit();
		int waspId = -1;
		if (waspInstance != null) {
			waspId = WaspInstanceHelper.translateWaspInstance(waspInstance);
			if (waspId == -1) {
				return new ArrayList(1);
			}
		}
		Expression where = createWhereById(id, direction, waspId);
		return createResultListFromWhere(where);
    }

    public Collection selectByPrefix(String prefix, SequenceDirection direction, String waspInstance) throws PersistentStoreException {
		ensureInit();
		int waspId = -1;
		if (waspInstance != null) {
			waspId = WaspInstanceHelper.translateWaspInstance(waspInstance);
			if (waspId == -1) {
				return new ArrayList(1);
			}
		}
		Expression where = createWhereByPrefix(prefix, direction, waspId);
		return createResultListFromWhere(where);
    }

	public int deleteAll(String waspInstance) throws PersistentStoreException {
		ensureInit();
		
		if (waspInstance == null) {
			// delete queues in the first place
			updateSqlCommon("DELETE FROM " + DbSequenceQueue.PERS_CLASS.getName(), (Constant[]) null);
			return updateSqlCommon("DELETE FROM " + DbSequenceData.PERS_CLASS.getName(), (Constant[]) null);
		}
		
		// Unknown instance: nothing matches, so 0 rows are reported deleted.
		int waspId = WaspInstanceHelper.translateWaspInstance(waspInstance);
		if (waspId == -1) {
			return 0;
		}
		Expression queueWhere = DbSequenceQueue.WASP_INSTANCE_FIELD.equal(waspId);
		deleteForWhere(queueWhere);
		Expression where = DbSequenceData.WASP_INSTANCE_FIELD.equal(waspId);
		// Only the sequence-data rows are counted in the result; queue rows removed just before
		// are not.
		return deleteForWhere(where);
    }

	public int deleteByEndpoint(String endpoint, String sequencePrefix, String waspInstance) throws PersistentStoreException {
		ensureInit();
		int waspId = -1;
		if (waspInstance != null) {
			waspId = WaspInstanceHelper.translateWaspInstance(waspInstance);
			if (waspId == -1) {
				return 0;
			}
		}
		// Must run before the sequence-data delete, because its subquery finds queue rows through
		// the matching sequence-data rows by endpoint, and once those are gone no queue row would
		// match.
		deleteFromQueuesByEndpoint(endpoint, sequencePrefix, waspId);
		Expression whereCond = createWhereByEndpoint(endpoint, sequencePrefix, waspId);
		return deleteForWhere(whereCond);
    }

    public int deleteById(String id, SequenceDirection direction, String waspInstance) throws PersistentStoreException {
		ensureInit();
		int waspId = -1;
		if (waspInstance != null) {
			waspId = WaspInstanceHelper.translateWaspInstance(waspInstance);
			if (waspId == -1) {
				return 0;
			}
		}
		// Queue rows are removed first, keeping the same queue-then-data order as the other
		// deletes.
		deteleFromQueuesById(id, direction, waspId);
		Expression whereCond = createWhereById(id, direction, waspId);
		return deleteForWhere(whereCond);
    }

    public int deleteByPrefix(String prefix, SequenceDirection direction, String waspInstance) throws PersistentStoreException {
		ensureInit();
		int waspId = -1;
		if (waspInstance != null) {
			waspId = WaspInstanceHelper.translateWaspInstance(waspInstance);
			if (waspId == -1) {
				return 0;
			}
		}
		deteleFromQueuesByPrefix(prefix, direction, waspId);
		Expression whereCond = createWhereByPrefix(prefix, direction, waspId);
		return deleteForWhere(whereCond);
    }

	private Expression createWhereByEndpoint(String endpoint, String sequencePrefix, int waspId) {
		
		// The endpoint must match exactly. A non-null prefix adds a LIKE on the sequence id, and
		// an id other than -1 restricts to one instance.
		Expression whereCond = DbSequenceData.ENDPOINT_PATH_FIELD.equal(endpoint);
		if (sequencePrefix != null) {
			whereCond = whereCond.and(DbSequenceData.ID_FIELD.like(createPrefixForLike(sequencePrefix)));
		}
		if (waspId != -1) {
			whereCond = whereCond.and(DbSequenceData.WASP_INSTANCE_FIELD.equal(waspId));
		}
		return whereCond;
	}

	/**
	 * Builds raw SQL, because the queue table has no endpoint column and must be matched through a
	 * correlated subquery on the sequence-data table. Each optional clause ends in " AND ", so the
	 * always-present subquery closes the condition. Parameters are added in placeholder order. For
	 * example, instance 3 with prefix p gives the clauses "instance=? AND id LIKE ? AND 1 IN (…
	 * endpoint=? …)" with parameters [3, pattern of p, endpoint].
	 */
	private void deleteFromQueuesByEndpoint(String endpoint, String sequencePrefix, int waspId) throws PersistentStorePersistenceException {
		StringBuffer sql = new StringBuffer();
		List params = new ArrayList(4);
		sql.append("DELETE FROM " + DbSequenceQueue.PERS_CLASS.getName() + " WHERE ");
		if (waspId != -1) {
			sql.append(DbSequenceQueue.WASP_INSTANCE_FIELD.name() + "=? AND ");
			params.add(Constant.valueOf(waspId));
		}
		if (sequencePrefix != null) {
			sql.append(DbSequenceQueue.ID_PERS_FIELD.name() + " LIKE ? AND ");
			params.add(Constant.valueOf(createPrefixForLike(sequencePrefix)));
		}
		// "1 IN (SELECT 1 …)" holds only when at least one sequence-data row with that endpoint
		// shares the queue row's instance, id and output keys.
		sql.append("1 IN (SELECT 1 ");
		sql.append(" FROM " + DbSequenceData.PERS_CLASS.getName());
		sql.append(" WHERE " + DbSequenceData.ENDPOINT_PATH_FIELD.name() + "=?");
		params.add(Constant.valueOf(endpoint));
		sql.append(" AND DbSequenceQueue.waspInstancePK=DbSequenceData.waspInstancePK");
		sql.append(" AND DbSequenceQueue.idPK=DbSequenceData.idPK");
		sql.append(" AND DbSequenceQueue.outputPK=DbSequenceData.outputPK");
		sql.append(")");
		DbPersistentStore.updateSqlCommonStatic(sql.toString(), (Constant[]) params.toArray(new Constant[params.size()]));
	}
	
	private Expression createWhereById(String id, SequenceDirection direction, int waspId) {
		Expression where = DbSequenceData.ID_FIELD.equal(id);
		where = addDirectionAndWaspIdToWhere(where, direction, waspId);
		return where;
	}

	private void deteleFromQueuesById(String id, SequenceDirection direction, int waspId) throws PersistentStoreException {
		Expression where = DbSequenceQueue.ID_PERS_FIELD.equal(id);
		where = addDirectionAndWaspIdToQueueWhere(where, direction, waspId);
		deleteForWhere(where);
	}
	
	private Expression createWhereByPrefix(String prefix, SequenceDirection direction, int waspId) {
		Expression where = DbSequenceData.ID_FIELD.like(createPrefixForLike(prefix));
		where = addDirectionAndWaspIdToWhere(where, direction, waspId);
		return where;
	}

	private void deteleFromQueuesByPrefix(String prefix, SequenceDirection direction, int waspId) throws PersistentStoreException {
		Expression where = DbSequenceQueue.ID_PERS_FIELD.like(createPrefixForLike(prefix));
		where = addDirectionAndWaspIdToQueueWhere(where, direction, waspId);
		deleteForWhere(where);
	}
	
	/**
	 * The same filter logic is shared between the data table and the queue table by passing in the
	 * matching field descriptors.
	 */
	private Expression addDirectionAndWaspIdToWhere(Expression where, SequenceDirection direction, int waspId) {
		return addDirectionAndWaspIdToQueueCommon(where, direction, waspId, DbSequenceData.OUTPUT_FIELD, DbSequenceData.WASP_INSTANCE_FIELD);
		
		
	}
	
	private Expression addDirectionAndWaspIdToQueueWhere(Expression where, SequenceDirection direction, int waspId) {
		return addDirectionAndWaspIdToQueueCommon(where, direction, waspId, DbSequenceQueue.OUTPUT_PERS_FIELD, DbSequenceQueue.WASP_INSTANCE_FIELD);
	}

	private Expression addDirectionAndWaspIdToQueueCommon(Expression where, SequenceDirection direction, 
		int waspId, PersistentField outputField, PersistentField waspInstanceField) {
		// ANY adds no direction condition. INPUT maps to output=false and any other direction maps
		// to output=true. An id of -1 adds no instance condition.
		if (direction != SequenceDirection.ANY) {
			where = where.and(outputField.equal(direction == SequenceDirection.INPUT ? false : true));
		}
		if (waspId != -1) {
			where = where.and(waspInstanceField.equal(waspId));
		}		
		return where;
	}

	private List createResultListFromWhere(Expression where) throws PersistentStoreException {
		Query q = new Query(where);
		return createResultListFromQuery(q);		
	}

	/**
	 * Each row passes through DbSequenceData.withDirection before it is collected. The query is
	 * closed in the finally block even when iteration fails, and a PersistenceException becomes
	 * the checked PersistentStorePersistenceException.
	 */
	private List createResultListFromQuery(Query q) throws PersistentStoreException {
		try {
			try {
				List result = new ArrayList();
				ResultSetIterator i = q.execute();
				while (i.hasNext()) {
					result.add(DbSequenceData.withDirection((DbSequenceData) i.next()));
				}
				return result;
			} finally {
				q.close();
			}
		} catch (PersistenceException ex) { 
			throw new PersistentStorePersistenceException(ex);
		}
	}
}
