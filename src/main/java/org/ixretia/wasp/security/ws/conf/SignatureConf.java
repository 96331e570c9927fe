package org.ixretia.wasp.security.ws.conf;

/**
 * Carries definition of what signature element inside wsse header should carry.
 * Conf object describing wsse configuration for signed message.
 */
public interface SignatureConf extends OrderedElementConf {
    /**
     * Set of references describing what part (or more generally subset)
     * of message should be signed.
     *
     * @param references Array of ReferenceConf objects. You can pass null instead.
     * @see org.ixretia.wasp.security.ws.conf.ReferenceConf
     */
    void setReferences(ReferenceConf[] references);

    /**
     * Set of references describing what part (or more generally subset)
     * of message should be signed.
     *
     * @return Array of ReferenceConf objects.
     * @see org.ixretia.wasp.security.ws.conf.ReferenceConf
     */
    ReferenceConf[] getReferences();

    /**
     * New ReferenceConf object should be used to describe part of soap message
     * to be referenced.
     *
     * @return New ReferenceConf object.
     * @see org.ixretia.wasp.security.ws.conf.ReferenceConf
     */
    ReferenceConf newReference();

    /**
     * Canonicalization algorithm
     * you can pass http://www.w3.org/TR/2001/REC-xml-c14n-20010315
     * http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments or any other
     * canonicalization http algorithm. You can pass null instead.
     * @param canonicalizationMethod String
     */
    void setCanonicalizationMethod(String canonicalizationMethod);

    /**
     * Canonicalization algorithm.
     *
     * @return String http algorithm name.
     */
    String getCanonicalizationMethod();

    /**
     * SignatureMethod hold signature algorithm.
     * Algorithms that could be used:
     * http://www.w3.org/2000/09/xmldsig#rsa-sha1
     * http://www.w3.org/2000/09/xmldsig#dsa-sha1
     * http://www.w3.org/2001/04/xmldsig-more#rsa-md5
     * You can pass null instead.
     * @param signatureMethod String value http URI
     */
    void setSignatureMethod(String signatureMethod);

    /**
     * SignatureMethod hold signature algorithm.
     * Algorithms that could be used:
     * http://www.w3.org/2000/09/xmldsig#rsa-sha1
     * http://www.w3.org/2000/09/xmldsig#dsa-sha1
     * http://www.w3.org/2001/04/xmldsig-more#rsa-md5
     *
     * @return String value http URI
     */
    String getSignatureMethod();

    /**
     * Tell to receiver what x509 certificate should be used to verify signature.
     * Mandatory
     * @param keyInfo Information about keyINfo.
     * @see org.ixretia.wasp.security.ws.conf.KeyInfoConf
     */
    void setKeyInfo(KeyInfoConf keyInfo);

    /**
     * Tell to receiver what x509 certificate should be used to verify signature.
     *
     * @return Information about keyINfo.
     * @see org.ixretia.wasp.security.ws.conf.KeyInfoConf
     */
    KeyInfoConf getKeyInfo();

    /**
     * Create new KeyInfoConf object.
     *
     * @return New KeyInfoConf object.
     * @see org.ixretia.wasp.security.ws.conf.KeyInfoConf
     */
    KeyInfoConf newKeyInfo();

    /**
     * Sign Body element of message.
     * You can pass null instead.
     * @param signBody boolean.
     */
    void setSignBody(Boolean signBody);

    /**
     * Sign Body element of message.
     * @return boolean.
     */
    Boolean getSignBody();
}
