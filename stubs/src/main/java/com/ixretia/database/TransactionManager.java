// Stand-in for the server core's database layer (com.ixretia.database).
package com.ixretia.database;

import java.sql.SQLException;

/**
 * The database transaction of the calling thread. A begin inside a running transaction nests in it:
 * only the outermost commit commits, and a rollback at any depth makes the whole transaction roll
 * back.
 */
public class TransactionManager {
    private final Database database;
    private final ThreadLocal current = new ThreadLocal();

    private static class State {
        ConnectionMonitor connection;
        int depth;
        boolean rollbackOnly;
    }

    TransactionManager(Database database) {
        this.database = database;
    }

    public void beginReadWrite() throws DatabaseCoreException {
        State state = (State) current.get();
        if (state == null) {
            state = new State();
            state.connection = database.takeConnection();
            try {
                state.connection.getConnection().setAutoCommit(false);
            } catch (SQLException e) {
                database.giveBack(state.connection);
                throw new DatabaseCoreException("Cannot begin a transaction", e);
            }
            current.set(state);
        }
        state.depth++;
    }

    public boolean isActive() {
        return current.get() != null;
    }

    /** The connection of the running transaction. */
    public ConnectionMonitor getConnection() {
        State state = (State) current.get();
        if (state == null) {
            throw new IllegalStateException("No database transaction is running");
        }
        return state.connection;
    }

    public void commit() throws SQLException {
        end(false);
    }

    public void rollback() throws SQLException {
        end(true);
    }

    private void end(boolean rollback) throws SQLException {
        State state = (State) current.get();
        if (state == null) {
            throw new IllegalStateException("No database transaction is running");
        }
        state.rollbackOnly |= rollback;
        if (--state.depth > 0) {
            return;
        }
        current.set(null);
        try {
            if (state.rollbackOnly) {
                state.connection.getConnection().rollback();
            } else {
                state.connection.getConnection().commit();
            }
        } finally {
            database.giveBack(state.connection);
        }
    }
}
