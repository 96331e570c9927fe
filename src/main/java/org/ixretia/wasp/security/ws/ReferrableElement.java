package org.ixretia.wasp.security.ws;

import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

/**
 * Security message element that has ID reference.
 */
public abstract class ReferrableElement {

    private String id = null;

    protected ReferrableElement() {};

    protected String getIdForced() {
        // Generated once and kept, so repeated calls return the same id. getId stays null until an
        // id is forced or set.
        if (id == null) id = WSSecurityImpl.genId();
        return id;
    }

    protected String getId() {
        return id;
    }

    /**
     * Set WSSE element id
     */
    public void setId(String id) {
        this.id = id;
    }
}
