// Stand-in for the server core's database settings (com.ixretia.database.config).
package com.ixretia.database.config;

/** The driver settings: its type ("hsql"), the database name, server host and port, user and password. */
public interface DriverProperty {
    String getType();

    String getDbName();

    String getHostname();

    int getPort();

    String getUserName();

    String getUserPassword();
}
