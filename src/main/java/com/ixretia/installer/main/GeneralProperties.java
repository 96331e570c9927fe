package com.ixretia.installer.main;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.ifaces.Ifwk;

/**
 * Sets the properties that follow from the answers and that a saved configuration leaves out:
 * "wasp.home" is the installation destination, and the server's host name and HTTP port get
 * their defaults when no domain page set them.
 */
public class GeneralProperties {

    private Ifwk ifwk;

    public GeneralProperties(Ifwk ifwk) {
        this.ifwk = ifwk;
    }

    public void setProperties() throws IfwkException {
        String destination = ifwk.getProperty("installation.destination");
        if (destination != null) {
            ifwk.setProperty("wasp.home", destination);
        }
        if (ifwk.getProperty("domain.name") == null) {
            ifwk.setProperty("domain.name", "localhost");
        }
        if (ifwk.getProperty("domain.http.port") == null) {
            ifwk.setProperty("domain.http.port", "6060");
        }
    }
}
