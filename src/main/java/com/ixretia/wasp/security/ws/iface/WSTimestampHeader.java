package com.ixretia.wasp.security.ws.iface;

import java.util.Date;

import org.ixretia.wasp.security.ws.WSSecurityException;
import org.w3c.dom.Element;

/**
 * Interface for particular SOAP message's timestamp element.
 */
public interface WSTimestampHeader {
    /**
     * Sets expiration Date time in DOM representation.
     */
    public void setExpires(Date date);
    /**
     * Retrieves expiration Date time in DOM representation.
     */
    public Date getExpires();
    /**
     * Sets creation Date time in DOM representation.
     */
    public void setCreated(Date date);
    /**
     * Retrieves creation Date time in DOM representation.
     */
    public Date getCreated();
    /**
     * Validates timestamp element for expiration.
     * @exception WSSecurityException thrown if timestamp contains no Date time or timestamp expired.
     */
    public void validate() throws WSSecurityException;
    /**
     * Removes current timestamp element from message.
     */
    public void removeFromMessage();
    /*
     * Returns DOM representation for timestamp element.
     */
    public Element getTimestampElement();
}
