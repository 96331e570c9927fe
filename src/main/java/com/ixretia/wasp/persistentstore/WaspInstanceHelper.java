package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.ResultSetIterator;
import com.ixretia.persistence.query.Expression;
import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.Query;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.Wasp;

/**
 * A helper class for storing WASP instance names in a persistent store,
 * and translating these instance names into their instance codes.
 *
 * The per-instance code is derived from the instance name using the following
 * algorithm:
 *
 * 	1) Attempt to find a translation from the instance name to the instance
 * 	   code in the WaspInstances table.
 * 	2a) If found, return it cached in a static variable.
 * 	2b) If not found, create new instance code, and insert {instance
 * 	    name, code} pair in the WaspInstances table.
 */
final class WaspInstanceHelper {
   	private static final String ERR_TRANSLATE = "Cannot translate WASP instance name to code";
   	static final int NOT_KNOWN = -1;
   	private static int waspInstance = NOT_KNOWN;

	private WaspInstanceHelper(){}

	/** Destroy information - used on shutdown */
	static synchronized void destroyInstance() {
		waspInstance = NOT_KNOWN;
	}

	/**
	 * Returns a numeric representation of WASP instance name.
	 *
	 * @return a numeric representation of WASP instance name.
	 */
	static synchronized int getWaspInstance() {
		try {
			// The code is resolved at most once per process. Later calls return the cached value
			// until destroyInstance resets it to NOT_KNOWN.
			if (waspInstance == NOT_KNOWN) {
				Map initArgs = Wasp.getInitialArguments();

				if (initArgs == null) {
					//  no initial arguments -> never WASP-instance aware, always in default instance namespace
					waspInstance = 0;
					return waspInstance;
				}

				String instanceName = (String)initArgs.get("wasp.instance.name");
				if (instanceName == null) {
					// no instance name defined -> always in default instance namespace
					waspInstance = 0;
					return waspInstance;
				}

				// first see if we have this instance name in database
				PersistenceManager pm = PersistenceManager.getInstance();
				// The tables are created before the lookup so that the query and the insert have
				// tables to work on.
				pm.createTables(new Class[]{UidGen.class, WaspInstances.class});

				PersistentField instNamePf = PersistentClass.getInstance(WaspInstances.class).field("waspInstanceNamePK");
				Query getCodeQ = new Query(instNamePf.equal(instanceName));
				try {
					ResultSetIterator i = getCodeQ.execute();
					if (i.hasNext()) {
						waspInstance = ((WaspInstances)i.next()).waspInstanceCode;
						return waspInstance;
					}
				}
				finally {
					getCodeQ.close();

				}

				// not found, generate special UID
				int newUid = getUid(pm); // instance name not found, then get new uid

				// now make new record inside WaspInstance table
				WaspInstances newInst = new WaspInstances(instanceName, newUid);
				pm.insert(newInst);

				waspInstance = newUid;
			}

			return waspInstance;
		}
		catch (SQLException e) {
			throw new RuntimeWrappedException(ERR_TRANSLATE, e);
		}
		catch (PersistenceException e) {
			throw new RuntimeWrappedException(ERR_TRANSLATE, e);
		}
		catch (DatabaseCoreException e) {
			throw new RuntimeWrappedException(ERR_TRANSLATE, e);
		}
	}

	/**
	 * Allocates the next code from the single-row UidGen counter: it increments firstFree and then
	 * reads it back in the same read-write transaction, so two callers never read the same value.
	 */
	private static int getUid(PersistenceManager pm) throws DatabaseCoreException, SQLException, PersistenceDbCoreException {
		TransactionManager tm = pm.getDatabase().getTransactionManager();
		tm.beginReadWrite();

		boolean ok = false;
		try {
			Statement stmt = null;

			int result = NOT_KNOWN;
			try {
				stmt = tm.getConnection().createStatement();

				String updateSql = "UPDATE UidGen SET firstFree = firstFree + 1";
				int numModified = stmt.executeUpdate(updateSql);

				// No row was changed, so the counter row does not exist yet. It is seeded, and
				// then the increment is retried in a new transaction.
				if (numModified == 0) {
					boolean shouldRollback = true;
					SQLException caughtSqlEx = null;

					try {
						stmt.executeUpdate("INSERT INTO UidGen VALUES (1, 1)");
						// The statement is closed and nulled before commit, so the catch below and
						// the inner finally do not close it a second time.
						tm.getConnection().close(stmt); stmt = null;
						shouldRollback = false;
						tm.commit(); ok = true;
					}
					catch (SQLException sqle) {
						caughtSqlEx = sqle;

						if (stmt != null) {
							tm.getConnection().close(stmt);
							stmt = null;
						}

						// If the insert failed, a rollback ends the transaction. Either way ok is
						// true, so the outer finally does not roll back an already finished
						// transaction.
						if (shouldRollback)
							tm.rollback();

						ok = true;
					}

					// The retry runs even when the insert failed, since another process may have
					// seeded the row first. The insert error is rethrown only if the retried
					// increment still changes no row.
					tm.beginReadWrite();
					ok = false;

					stmt = tm.getConnection().createStatement();
					numModified = stmt.executeUpdate(updateSql);

					if (numModified == 0)
						if (caughtSqlEx != null)
							throw caughtSqlEx;
						else
							throw new RuntimeWrappedException(ERR_TRANSLATE + " not row in UidGen table");
				}

				// The seed row starts firstFree at 1. The first increment makes it 2, so the code
				// allocated is 1, and allocated codes stay apart from the default code 0.
				ResultSet rs = stmt.executeQuery("SELECT firstFree FROM UidGen");
				rs.next();

				// the counter was already incremented, so the allocated uid is one less
				result = rs.getInt(1) - 1;
			}
			finally {
				if (stmt != null) {
					tm.getConnection().close(stmt);
				}
			}
			tm.commit(); ok = true;

			return result;
		}
		finally {
			if (!ok)
				tm.rollback();
		}
	}

	/** Full class name: com.ixretia.wasp.persistentstore.WaspInstanceHelper$UidGen */
	public static class UidGen {

		/** Guard field, always set to 1. PK: Integer */
		public final int guardPK = 1;

		/** Next available unique identifier. */
		public int firstFree;

		UidGen(int firstFree) {
			this.firstFree = firstFree;
		}

		public UidGen(){}
	}

	/** Full class name: com.ixretia.wasp.persistentstore.WaspInstanceHelper$WaspInstances */
	public static class WaspInstances {
		/** WASP instance name */
		public String waspInstanceNamePK;

		/** WASP instance code */
		public int waspInstanceCode;

		WaspInstances(String waspInstanceNamePK, int waspInstanceCode) {
			this.waspInstanceNamePK = waspInstanceNamePK;
			this.waspInstanceCode = waspInstanceCode;
		}

		public WaspInstances(){}
	}

	/** The name of the wasp instance of the code, or null when no instance has it. */
	static String instanceName(int code) throws PersistenceException {
		Query q = new Query(PersistentClass.getInstance(WaspInstances.class).field("waspInstanceCode").equal(code));
		try {
			ResultSetIterator i = q.execute();
			return i.hasNext() ? ((WaspInstances) i.next()).waspInstanceNamePK : null;
		} finally {
			q.close();
		}
	}

	static int translateWaspInstance(String instanceName)
			throws PersistentStorePersistenceException {
		if (instanceName == null)
			throw new NullPointerException("instanceName is null");

		try {
			Expression where = PersistentClass.getInstance(WaspInstances.class)
					.field("waspInstanceNamePK").equal(instanceName);
			Query q = new Query(where);
			try {
				ResultSetIterator i = q.execute();
				if (i.hasNext()) {
					return ((WaspInstances)i.next()).waspInstanceCode;
				}
			}
			finally {
				q.close();
			}
		}
		catch (PersistenceException pe) {
			throw new PersistentStorePersistenceException(pe);
		}

		// Unlike getWaspInstance, this lookup never inserts a row and never caches the result. An
		// unknown name gives NOT_KNOWN.
		return WaspInstanceHelper.NOT_KNOWN;
	}
}
