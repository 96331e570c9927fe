package org.ixretia.wasp.wsrm.store;

import java.io.Serializable;

/**
 * Data that a reliable messaging provider keeps with a stored sequence.
 */
public interface SequenceMetaData extends Serializable {

    /** The load balancer's cookie value of the node that serves the sequence, or null. */
    String getCookieValue();

    void setCookieValue(String cookieValue);
}
