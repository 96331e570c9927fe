package org.ixretia.wasp.security.ws.conf;

/**
 * KeyInfo element of WSSE header structure.
 * It carries information on how to retrieve keys/certificates for signature verification or decryption.
 */
public interface KeyInfoConf extends ElementConf {
    /**
     * Defines various security token reference options.<br>
     * Message may contain xwss:SecurityTokenReference. This element takes form of:
     * <pre>
     * &lt;xwss:SecurityTokenReference>
     *  &lt;wsse:KeyIdentifier ValueType='wsse:X509v3'>abc=&lt;/wsse:KeyIdentifier>
     * &lt;/xwss:SecurityTokenReference>
     * </pre>
     * or
     * <pre>
     * &lt;xwss:SecurityTokenReference>
     *  &lt;ds:X509Data>
     *      &lt;ds:X509IssuerSerial>
     *          &lt;ds:X509IssuerName>cn=server&lt;/ds:X509IssuerName>
     *          &lt;ds:X509SerialNumber>1285293200000&lt;/ds:X509SerialNumber>
     *      &lt;/ds:X509IssuerSerial>
     *  &lt;/ds:X509Data>
     * &lt;/xwss:SecurityTokenReference>
     * </pre>
     *
     * @param securityTokenMode String one of these:<br>
     *           RI_X509 - reference x509 via IssuerName and SerialNumber<br>
     *           RI_STANDARD - reference binary token by id<br>
     *           RI_THUMBPRINT - reference x509 upon thumbprint<br>
     */
    void setSecurityTokenMode(String securityTokenMode);

    /**
     * Defines various security token reference options.<br>
     * Message may contain xwss:SecurityTokenReference. This element takes form of:
     * <pre>
     * &lt;xwss:SecurityTokenReference>
     *  &lt;wsse:KeyIdentifier ValueType='wsse:X509v3'>abc=&lt;/wsse:KeyIdentifier>
     * &lt;/xwss:SecurityTokenReference>
     * </pre>
     * or
     * <pre>
     * &lt;xwss:SecurityTokenReference>
     *  &lt;ds:X509Data>
     *      &lt;ds:X509IssuerSerial>
     *          &lt;ds:X509IssuerName>cn=server&lt;/ds:X509IssuerName>
     *          &lt;ds:X509SerialNumber>1285293200000&lt;/ds:X509SerialNumber>
     *      &lt;/ds:X509IssuerSerial>
     *  &lt;/ds:X509Data>
     * &lt;/xwss:SecurityTokenReference>
     * </pre>
     *
     * @return String one of these:<br>
     *           RI_X509 - reference x509 via IssuerName and SerialNumber<br>
     *           RI_STANDARD - reference binary token by id<br>
     *           RI_THUMBPRINT - reference x509 upon thumbprint<br>
     */
    String getSecurityTokenMode();

    /**
     * Defines which security token should be used for msg security.
     * @param securityTokenId string containing id of message token that has to be used.
     */
    void setSecurityTokenId(String securityTokenId);

    /**
     * Defines which security token should be used for msg security.
     * @return string containing id of message token that has to be used.
     */
    String getSecurityTokenId();

    /**
     * If client knows in advance strWsuID of token (or is able to find out) he should pass
     * this strWsuID so it can be used.
     *
     * @return String strWsuID of token.
     */
    String getStrWsuId();

    /**
     * If client knows in advance strWsuID of token (or is able to find out) he should pass
     * this strWsuID so it can be used.
     *
     * @param strWsuId String strWsuID of token.
     */
    void setStrWsuId(String strWsuId);
}
