package org.ixretia.wasp.security.ws.conf;

/**
 * Conf object describing WSSE store. It holds the SecuredMessage definitions
 * describing how incoming messages should be validated and outgoing generated.
 */
public interface WSSEProviderConf extends WSSEConf {
    /**
     * Get array of individual messages which should be secured upon.
     * @return Array of SecuredMessage objects.
     * @see org.ixretia.wasp.security.ws.conf.SecuredMessage
     */
    SecuredMessage[] getSecuredMessages();

    /**
     * Set array of individual messages within SecuredMessage object which should be secured upon.
     * @param securedMessages Array of SecuredMessage objects.
     * @see org.ixretia.wasp.security.ws.conf.SecuredMessage
     */
    void setSecuredMessages(SecuredMessage[] securedMessages);

    /**
     * Create new SecuredMessage object.
     * @return New SecuredMessage object.
     * @see org.ixretia.wasp.security.ws.conf.SecuredMessage
     */
    SecuredMessage newSecuredMessage();
}
