// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.Database;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.TransactionManager;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.PersistenceSqlException;
import com.ixretia.persistence.ResultSetIterator;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT over the table of the condition's class. The rows become objects of the result class
 * (the table's class unless given), whose fields that the table holds and the filter accepts are
 * read. It runs in the thread's database transaction, or on a connection of its own until close.
 */
public class Query {
    private final Expression where;
    private final PersistentClass table;
    private final Class resultClass;
    private final OrderBy order;
    private final PersistentFieldFilter filter;
    private final int limit;

    private ConnectionMonitor connection;
    private Database ownConnectionDb;
    private PreparedStatement statement;
    private ResultSet resultSet;

    public Query(Expression where) {
        this(where, null, null, null, 0);
    }

    public Query(Class cls) {
        this(null, PersistentClass.getInstance(cls), cls, null, null, 0);
    }

    public Query(Expression where, PersistentFieldFilter filter) {
        this(where, null, null, filter, 0);
    }

    public Query(Expression where, Class resultClass, OrderBy order, int limit) {
        this(where, resultClass, order, null, limit);
    }

    public Query(Expression where, Class resultClass, OrderBy order, PersistentFieldFilter filter, int limit) {
        this(where, where.getPersistentClass(), resultClass, order, filter, limit);
    }

    private Query(Expression where, PersistentClass table, Class resultClass, OrderBy order,
            PersistentFieldFilter filter, int limit) {
        this.where = where;
        this.table = table;
        this.resultClass = resultClass != null ? resultClass : table.getPersistentClass();
        this.order = order;
        this.filter = filter;
        this.limit = limit;
    }

    public ResultSetIterator execute() throws PersistenceException {
        return execute(null);
    }

    public ResultSetIterator execute(ClassLoader loader) throws PersistenceException {
        List fields = new ArrayList();
        StringBuffer sql = new StringBuffer("SELECT ");
        List resultFields = PersistentClass.getInstance(resultClass).getFields();
        for (int i = 0; i < resultFields.size(); i++) {
            Field f = (Field) resultFields.get(i);
            if (table.getField(f.getName()) != null && (filter == null || filter.accepts(f.getName()))) {
                sql.append(fields.isEmpty() ? "" : ", ").append(f.getName());
                fields.add(f);
            }
        }
        sql.append(" FROM ").append(table.getName());
        if (where != null) {
            sql.append(" WHERE ").append(where.getSql());
        }
        if (order != null) {
            sql.append(order.getSql());
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        Database db = PersistenceManager.getInstance().getDatabase();
        try {
            TransactionManager tm = db.getTransactionManager();
            if (tm.isActive()) {
                connection = tm.getConnection();
            } else {
                connection = db.getNoTxConnection();
                ownConnectionDb = db;
            }
            statement = connection.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
            List values = where == null ? new ArrayList() : where.getValues();
            for (int i = 0; i < values.size(); i++) {
                PersistentClass.bind(statement, i + 1, values.get(i));
            }
            resultSet = statement.executeQuery();
            return new ResultSetIterator(resultSet, resultClass, fields, loader);
        } catch (SQLException e) {
            close();
            throw new PersistenceSqlException(e);
        } catch (DatabaseCoreException e) {
            throw new PersistenceDbCoreException(e);
        }
    }

    public void close() throws PersistenceException {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            throw new PersistenceSqlException(e);
        } finally {
            statement = null;
            resultSet = null;
            if (ownConnectionDb != null) {
                ownConnectionDb.releaseNoTxConnection(connection);
                ownConnectionDb = null;
            }
            connection = null;
        }
    }

    public String toString() {
        return "Query on " + table.getName() + (where == null ? "" : " where " + where);
    }
}
