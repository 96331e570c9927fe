package org.ixretia.wasp.security.ws.conf;

/**
 * This is container conf object holding all runtime configuration.
 */
public interface WSSEGlobalConf extends WSSEProviderConf {
    /**
     * Prefix of the namespace used for WSSE header entry.
     *
     * @return Prefix e.g. wsse
     */
    String getWssePrefix();

    /**
     * Prefix of the namespace used for WSSE header entry.
     *
     * @param wssePrefix e.g. wsse
     */
    void setWssePrefix(String wssePrefix);

    /**
     * Prefix of WSU namespace.
     *
     * @return WSU namespace prefix e.g. wsu
     */
    String getWsuPrefix();

    /**
     * Prefix of WSU namespace.
     *
     * @param wsuPrefix WSU namespace prefix e.g.wsu
     */
    void setWsuPrefix(String wsuPrefix);


    /**
     * Prefix of XMLSignature namespace.
     *
     * @return XMLSignature namespace prefix e.g. ds
     */
    String getDsPrefix();

    /**
     * Prefix of XMLSignature namespace.
     *
     * @param dsPrefix XMLSignature namespace prefix e.g. ds
     */
    void setDsPrefix(String dsPrefix);

    /**
     * Namespace of XMLSignature namespace.
     *
     * @return XMLSignature namespace, e.g. http://www.w3.org/2000/09/xmldsig#
     */
    String getDsNamespace();

    /**
     * Namespace of XMLSignature namespace.
     *
     * @param dsNamespace XMLSignature namespace.
     */
    void setDsNamespace(String dsNamespace);

    /**
     * Namespace of XMLEncryption namespace.
     *
     * @return XMLEncryption namespace, e.g. http://www.w3.org/2001/04/xmlenc#
     */
    String getEncNamespace();

    /**
     * Namespace of XMLEncryption namespace.
     *
     * @param encNamespace XMLEncryption namespace.
     */
    void setEncNamespace(String encNamespace);

    /**
     * Prefix of XMLEncryption namespace.
     *
     * @return XMLEncryption namespace prefix e.g. enc
     */
    String getEncPrefix();

    /**
     * Prefix of XMLEncryption namespace.
     *
     * @param encPrefix XMLEncryption namespace prefix e.g. enc
     */
    void setEncPrefix(String encPrefix);

    /**
     * List of handlers processing incoming credentials related
     * to WSS tokens.
     *  
     * @param securityTokenHandlers array of handlers.
     */
    void setSecurityTokenHandlers(String[] securityTokenHandlers);

    /**
     * List of handlers processing incoming credentials related
     * to WSS tokens.
     *
     * @return array of handlers.
     */
    String[] getSecurityTokenHandlers();
}
