// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence;

import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.Database;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;
import com.ixretia.database.config.ConfigHelper;
import com.ixretia.database.config.ConfigurationException;
import com.ixretia.database.config.DatabaseConfig;
import com.ixretia.database.config.DriverProperty;
import com.ixretia.database.hsql.Driver;
import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.PersistentFieldFilter;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores objects of persistent classes in the database that the "database" configurable names:
 * creates their tables and indexes, inserts and updates rows. Each statement runs in the thread's
 * database transaction, or in one of its own.
 */
public class PersistenceManager {
    private static final PersistenceManager instance = new PersistenceManager();

    private Database database;

    private PersistenceManager() {
    }

    public static PersistenceManager getInstance() {
        return instance;
    }

    public synchronized Database getDatabase() throws PersistenceDbCoreException {
        if (database == null) {
            try {
                DatabaseConfig config = (DatabaseConfig) ConfigHelper.getConfigurable("database").narrow(DatabaseConfig.class);
                DriverProperty dp = config.getDatabase().getDriverProperty();
                Driver driver = new Driver();
                driver.init(dp.getHostname(), dp.getPort(), dp.getDbName(), dp.getUserName(), dp.getUserPassword());
                database = new Database(driver, config.getDatabase().getConnectionPool().getMaxPoolSize());
            } catch (ConfigurationException e) {
                throw new PersistenceDbCoreException(new DatabaseCoreException("Cannot read the database configuration", e));
            } catch (DatabaseCoreException e) {
                throw new PersistenceDbCoreException(e);
            }
        }
        return database;
    }

    /** Closes the database; the next use opens it again from the configuration. */
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public void createTables(Class[] classes) throws PersistenceException {
        createTables(classes, new PersistentFieldCollection[0]);
    }

    /** Creates the tables that do not exist yet, with those of the indexes that are on them. */
    public void createTables(Class[] classes, PersistentFieldCollection[] indexes) throws PersistenceException {
        List statements = new ArrayList();
        for (int i = 0; i < classes.length; i++) {
            PersistentClass pc = PersistentClass.getInstance(classes[i]);
            StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ").append(pc.getName()).append(" (");
            StringBuffer key = new StringBuffer();
            List fields = pc.getFields();
            for (int f = 0; f < fields.size(); f++) {
                Field field = (Field) fields.get(f);
                sql.append(f == 0 ? "" : ", ").append(field.getName()).append(' ').append(PersistentClass.sqlType(field.getType()));
                if (PersistentClass.isKey(field)) {
                    key.append(key.length() == 0 ? "" : ", ").append(field.getName());
                }
            }
            if (key.length() > 0) {
                sql.append(", PRIMARY KEY (").append(key).append(')');
            }
            statements.add(sql.append(')').toString());
            for (int x = 0; x < indexes.length; x++) {
                List cols = indexes[x].getFields();
                if (cols.isEmpty() || ((PersistentField) cols.get(0)).getPersistentClass() != pc) {
                    continue;
                }
                StringBuffer idx = new StringBuffer("CREATE INDEX IF NOT EXISTS ").append(pc.getName()).append("_IX").append(x)
                        .append(" ON ").append(pc.getName()).append(" (");
                for (int c = 0; c < cols.size(); c++) {
                    idx.append(c == 0 ? "" : ", ").append(((PersistentField) cols.get(c)).name());
                }
                statements.add(idx.append(')').toString());
            }
        }
        for (int i = 0; i < statements.size(); i++) {
            executeUpdate((String) statements.get(i), new ArrayList());
        }
    }

    public void insert(Object value) throws PersistenceException {
        PersistentClass pc = PersistentClass.getInstance(value.getClass());
        List fields = pc.getFields();
        StringBuffer sql = new StringBuffer("INSERT INTO ").append(pc.getName()).append(" (");
        StringBuffer marks = new StringBuffer();
        List values = new ArrayList();
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.get(i);
            sql.append(i == 0 ? "" : ", ").append(f.getName());
            marks.append(i == 0 ? "?" : ", ?");
            values.add(PersistentClass.getField(value, f));
        }
        sql.append(") VALUES (").append(marks).append(')');
        executeUpdate(sql.toString(), values);
    }

    /**
     * Writes the fields that the filter accepts (all when it is null) to the row with the object's
     * key. Returns the number of rows changed.
     */
    public int update(Object value, PersistentFieldFilter filter) throws PersistenceException {
        PersistentClass pc = PersistentClass.getInstance(value.getClass());
        List fields = pc.getFields();
        StringBuffer set = new StringBuffer();
        StringBuffer where = new StringBuffer();
        List setValues = new ArrayList();
        List keyValues = new ArrayList();
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.get(i);
            if (PersistentClass.isKey(f)) {
                where.append(where.length() == 0 ? "" : " AND ").append(f.getName()).append("=?");
                keyValues.add(PersistentClass.getField(value, f));
            } else if (filter == null || filter.accepts(f.getName())) {
                set.append(set.length() == 0 ? "" : ", ").append(f.getName()).append("=?");
                setValues.add(PersistentClass.getField(value, f));
            }
        }
        if (set.length() == 0) {
            return 0;
        }
        setValues.addAll(keyValues);
        return executeUpdate("UPDATE " + pc.getName() + " SET " + set + (where.length() == 0 ? "" : " WHERE " + where), setValues);
    }

    /** Runs an INSERT, UPDATE, DELETE or DDL statement with its values as parameters. */
    public int executeUpdate(String sql, List values) throws PersistenceException {
        try {
            TransactionManager tm = getDatabase().getTransactionManager();
            tm.beginReadWrite();
            boolean ok = false;
            try {
                ConnectionMonitor conn = tm.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql);
                try {
                    for (int i = 0; i < values.size(); i++) {
                        PersistentClass.bind(ps, i + 1, values.get(i));
                    }
                    int count = ps.executeUpdate();
                    ok = true;
                    return count;
                } finally {
                    conn.close(ps);
                }
            } finally {
                if (ok) {
                    tm.commit();
                } else {
                    tm.rollback();
                }
            }
        } catch (SQLException e) {
            throw new PersistenceSqlException(e);
        } catch (DatabaseCoreException e) {
            throw new PersistenceDbCoreException(e);
        }
    }
}
