package com.garnetor.wasp.server;

import org.ixretia.wasp.Version;

/**
 * The server's ping service, published at /PingService/.
 */
public class PingServiceImpl implements PingInterface {

    /**
     * The version of the administration interfaces, the one the consoles look services up with.
     */
    public static final String INTERFACE_VERSION = "4.6";

    public boolean isAlive() {
        return true;
    }

    public String getVersion() {
        return Version.getVersionDescription() + ", interface version " + INTERFACE_VERSION + " (Java " + Version.javaVersion
                + ", " + Version.osName + " " + Version.osVersion + ")";
    }
}
