package com.ixretia.wasp.management.console.web.config;

/**
 * Names the console configuration file that ConsoleRawService loads at startup.
 */
public interface ConsoleConfigReference {

    /**
     * Get path to console configuration file.
     */
    String getConsoleConfigFile();

}
