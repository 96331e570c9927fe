// Stand-in for the server core's database settings (com.ixretia.database.config).
package com.ixretia.database.config;

import org.garnetor.util.WrappedException;

/** A configuration could not be read. */
public class ConfigurationException extends WrappedException {
    public ConfigurationException(String message) {
        super(message);
    }
}
