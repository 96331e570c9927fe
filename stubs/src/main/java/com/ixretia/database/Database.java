// Stand-in for the server core's database layer (com.ixretia.database).
package com.ixretia.database;

import com.ixretia.database.hsql.Driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

/** A small pool of connections that the driver opens, with the per-thread transactions over it. */
public class Database {
    private final Driver driver;
    private final int maxPoolSize;
    private final LinkedList free = new LinkedList();
    private final TransactionManager transactionManager = new TransactionManager(this);
    private boolean closed;

    public Database(Driver driver, int maxPoolSize) {
        this.driver = driver;
        this.maxPoolSize = maxPoolSize;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /** A connection in auto-commit mode, outside any transaction. */
    public ConnectionMonitor getNoTxConnection() throws DatabaseCoreException {
        ConnectionMonitor conn = takeConnection();
        try {
            conn.getConnection().setAutoCommit(true);
        } catch (SQLException e) {
            giveBack(conn);
            throw new DatabaseCoreException("Cannot use connection", e);
        }
        return conn;
    }

    public void releaseNoTxConnection(ConnectionMonitor conn) {
        giveBack(conn);
    }

    synchronized ConnectionMonitor takeConnection() throws DatabaseCoreException {
        if (closed) {
            throw new DatabaseCoreException("The database is closed");
        }
        if (!free.isEmpty()) {
            return (ConnectionMonitor) free.removeFirst();
        }
        try {
            return new ConnectionMonitor(driver.getConnection());
        } catch (SQLException e) {
            throw new DatabaseCoreException("Cannot connect to database " + driver.getUrl(), e);
        }
    }

    synchronized void giveBack(ConnectionMonitor conn) {
        if (!closed && free.size() < maxPoolSize) {
            free.addLast(conn);
            return;
        }
        try {
            conn.getConnection().close();
        } catch (SQLException e) {
            // a connection that cannot be closed is dropped
        }
    }

    /** Closes the pooled connections; an embedded database is shut down so that its files are written. */
    public synchronized void close() {
        if (closed) {
            return;
        }
        try {
            if (driver.isEmbedded()) {
                Connection conn = free.isEmpty() ? driver.getConnection() : ((ConnectionMonitor) free.getFirst()).getConnection();
                Statement stmt = conn.createStatement();
                stmt.execute("SHUTDOWN");
                stmt.close();
            }
        } catch (SQLException e) {
            // already shut down
        }
        closed = true;
        while (!free.isEmpty()) {
            try {
                ((ConnectionMonitor) free.removeFirst()).getConnection().close();
            } catch (SQLException e) {
                // closed by the shutdown
            }
        }
    }
}
