// Stand-in for the server core's HSQLDB driver settings (com.ixretia.database.hsql); connects through HSQLDB's JDBC driver.
package com.ixretia.database.hsql;

import com.ixretia.database.DatabaseCoreException;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.ixretia.wasp.Wasp;

/**
 * Opens connections to an HSQLDB database. A database name that starts with "hsql://" names a
 * database server; any other name is a file database, relative to the server home unless absolute.
 */
public class Driver {
    protected String hostname;
    protected int port;
    protected String dbName;
    protected String userName;
    protected String password;

    public Driver() {
    }

    public void init(String hostname, int port, String dbName, String userName, String password)
            throws DatabaseCoreException {
        if (dbName == null || dbName.length() == 0) {
            throw new DatabaseCoreException("No database name is set");
        }
        this.hostname = hostname;
        this.port = port;
        this.userName = userName == null ? "SA" : userName;
        this.password = password == null ? "" : password;
        if (dbName.startsWith("hsql://") || new File(dbName).isAbsolute()) {
            this.dbName = dbName;
        } else {
            this.dbName = new File(new File(URI.create(Wasp.getWaspLocation())), dbName).getAbsolutePath();
        }
    }

    public boolean isEmbedded() {
        return !dbName.startsWith("hsql://");
    }

    public String getUrl() {
        return isEmbedded() ? "jdbc:hsqldb:file:" + dbName + ";hsqldb.tx=mvcc;hsqldb.write_delay=false"
                : "jdbc:hsqldb:" + dbName;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(getUrl(), userName, password);
    }
}
