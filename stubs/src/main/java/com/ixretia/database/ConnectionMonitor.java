// Stand-in for the server core's database layer (com.ixretia.database).
package com.ixretia.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/** A pooled JDBC connection handed out by a Database. */
public class ConnectionMonitor {
    private final Connection connection;

    ConnectionMonitor(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public void close(Statement statement) throws SQLException {
        statement.close();
    }
}
