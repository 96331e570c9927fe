package org.ixretia.wasp.security.ws.conf;

/**
 * Container object that describes one definition (set) of message security
 * properties. It binds a set of method names to the message configuration
 * that should be used to secure them.
 */
public interface SecuredMessage {

    /**
     * Get exact names of methods which should be secured.
     *
     * @return String[] of method names.
     */
    String[] getMethodNames();

    /**
     * Set exact names of methods which should be secured.
     *
     * @param methodNames String[] of method names.
     */
    void setMethodNames(String[] methodNames);

    /**
     * Give information of secured message settings which should
     * be used upon it.
     *
     * @return MessageConf object.
     * @see org.ixretia.wasp.security.ws.conf.MessageConf
     */
    MessageConf getMessageConf();

    /**
     * Give information of secured message settings which should
     * be used upon it.
     * Mandatory
     *
     * @param messageConf MessageConf object.
     * @see org.ixretia.wasp.security.ws.conf.MessageConf
     */
    void setMessageConf(MessageConf messageConf);

    /**
     * Create new MessageConf object.
     * @return MessageConf object.
     * @see org.ixretia.wasp.security.ws.conf.MessageConf
     */
    MessageConf newMessageConf();
}
