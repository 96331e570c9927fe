// Stand-in for the server core's database settings (com.ixretia.database.config).
package com.ixretia.database.config;

/** The database settings: the connection pool and the driver. */
public interface DatabaseConfig {

    Database getDatabase();

    interface Database {
        ConnectionPool getConnectionPool();

        DriverProperty getDriverProperty();
    }

    interface ConnectionPool {
        int getMaxPoolSize();
    }
}
