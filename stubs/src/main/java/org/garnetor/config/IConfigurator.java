// Stand-in for the server core's configuration source interface (the XML files of the server home).
package org.garnetor.config;

import java.util.Map;

public interface IConfigurator {
    /** Reads "wasp.location" (folder) and "wasp.config.location" (file or folder in it, default "conf"). */
    void init(Map args);

    Configurable getConfigurable(String type, String name);

    Configurable[] getTopEntries(String type);

    Configurable newRuntimeConfigurable();

    /** Writes changed settings back to their files. */
    void flush();
}
