package org.ixretia.wasp.admin;

/**
 * Tells whether a server is up and which version it runs.
 */
public interface PingService {

    /**
     * Returns true whenever the server answers.
     */
    boolean isAlive();

    /**
     * Returns the server's version text; it holds "interface version X.Y" followed by more text.
     */
    String getVersion();
}
