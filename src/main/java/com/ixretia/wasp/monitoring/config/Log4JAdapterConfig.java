package com.ixretia.wasp.monitoring.config;

/**
 * Settings of the log4j monitoring adapter: the log4j property file to load (relative to the server
 * home), the categories for events without one, and whether stack traces are written.
 */
public interface Log4JAdapterConfig {

    String getInitLog4jFromFile();

    String getDefaultCategoryName();

    String getDefaultErrorCategoryName();

    boolean isWriteStackTraces();
}
