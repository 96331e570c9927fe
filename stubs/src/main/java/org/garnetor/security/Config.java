// Stand-in for the security core's settings: the id of this security domain.
package org.garnetor.security;

public class Config {
    /** The id of this server's security domain (system property wasp.security.id, default "wasp"). */
    public static String getId() {
        return System.getProperty("wasp.security.id", "wasp");
    }
}
