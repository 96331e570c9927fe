// Stand-in for the server core's database settings (com.ixretia.database.config).
package com.ixretia.database.config;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;

/** Finds the settings entries {@code <database name="...">} of the server home's wasp/conf files. */
public final class ConfigHelper {
    private ConfigHelper() {
    }

    public static Configurable getConfigurable(String name) throws ConfigurationException {
        Configurable c = Configurator.getConfigurable("database", name);
        if (c == null) {
            throw new ConfigurationException("No <database name=\"" + name + "\"> entry in the settings (wasp/conf)");
        }
        return c;
    }
}
