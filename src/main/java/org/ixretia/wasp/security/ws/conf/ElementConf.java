package org.ixretia.wasp.security.ws.conf;

/**
 * Base class describing XML element.
 */
public interface ElementConf {
    /**
     * String identifying element (optional).
     * Used for referring purposes.
     * @return String wsu:Id
     */
    String getWsuId();
    /**
     * String identifying element (optional).
     * Used for referring purposes.
     * @param wsuId String wsu:Id
     */
    void setWsuId(String wsuId);
}
