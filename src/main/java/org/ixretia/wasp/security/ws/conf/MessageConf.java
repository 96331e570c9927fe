package org.ixretia.wasp.security.ws.conf;

/**
 * Conf object describing security header entry.
 */
public interface MessageConf extends ElementConf {
    /**
     * WSSE Namespace should be used for WSSE header entry. You can pass null instead.
     *
     * @param wsseNamespace String.
     */
    void setWsseNamespace(String wsseNamespace);

    /**
     * WSSE Namespace should be used for WSSE header entry.
     *
     * @return String.
     */
    String getWsseNamespace();

    /**
     * WSU Namespace should be used for wsu:Id element. You can pass null instead.
     * @param wsuNamespace String.
     */
    void setWsuNamespace(String wsuNamespace);

    /**
     * WSU Namespace should be used for wsu:Id element.
     * @return String.
     */
    String getWsuNamespace();

    /**
     * Role of the security header.
     *
     * @param role String.
     */
    void setRole(String role);

    /**
     * Role of the security header.
     * @return String.
     */
    String getRole();

    /**
     * Boolean stating if security header should include mustUnderstand attribute.
     *
     * @param mustUnderstand Boolean.
     */
    void setMustUnderstand(Boolean mustUnderstand);

    /**
     * Boolean stating if security header should include mustUnderstand attribute.
     *
     * @return Boolean value.
     */
    Boolean getMustUnderstand();

    /**
     * List of required security tokens in security header.
     *
     * @param securityTokens array of SecurityTokenConfs. You can pass null instead.
     * @see org.ixretia.wasp.security.ws.conf.SecurityTokenConf
     */
    void setSecurityTokens(SecurityTokenConf[] securityTokens);

    /**
     * This value is a list of security tokens that should be included in the message.
     *
     * @return array of SecurityTokenConfs.
     * @see org.ixretia.wasp.security.ws.conf.SecurityTokenConf
     */
    SecurityTokenConf[] getSecurityTokens();

    /**
     * Create new SecurityTokenConf object.
     *
     * @return New SecurityTokenConf object.
     * @see org.ixretia.wasp.security.ws.conf.SecurityTokenConf
     */
    SecurityTokenConf newSecurityToken();

    /**
     * Says if timestamp header should be created.
     * You can pass null instead.
     * @param secure Boolean.
     */
    void setCreateTimestampHeader(Boolean secure);

    /**
     * Says if timestamp header should be created.
     * @return Boolean.
     */
    Boolean getCreateTimestampHeader();

    /**
     * wsu:Id value to be used for timestamp id.
     * @return String.
     */
    String getTimestampId();

    /**
     * wsu:Id value to be used for timestamp id.
     * You can pass null instead.
     * @param wsuId String.
     */
    void setTimestampId(String wsuId);

    /**
     * Set of signatures which should be used for message signing in predefined order.
     *
     * @param signatures Array of Conf objects. You can pass null instead.
     * @see org.ixretia.wasp.security.ws.conf.SignatureConf
     */
    void setSignatures(SignatureConf[] signatures);

    /**
     * Set of signatures which should be used for message signing in predefined order.
     *
     * @return Array of Conf objects.
     * @see org.ixretia.wasp.security.ws.conf.SignatureConf
     */
    SignatureConf[] getSignatures();

    /**
     * Create new SignatureConf object.
     * @return New SignatureConf object.
     */
    SignatureConf newSignature();

    /**
     * Set of encrypted keys contains information about keys that should be included in
     * message header. You can pass null instead.
     *
     * @param encryptedKeys Array of EncryptedKeyConfs.
     * @see org.ixretia.wasp.security.ws.conf.EncryptedKeyConf
     */
    void setEncryptedKeys(EncryptedKeyConf[] encryptedKeys);

    /**
     * Set of encrypted keys contains information about keys that should be included in
     * message header.
     * @return Array of EncryptedKeyConfs.
     * @see org.ixretia.wasp.security.ws.conf.EncryptedKeyConf
     */
    EncryptedKeyConf[] getEncryptedKeys();

    /**
     * Create new EncryptedKeyConf object.
     *
     * @return New EncryptedKeyConf object.
     * @see org.ixretia.wasp.security.ws.conf.EncryptedKeyConf
     */
    EncryptedKeyConf newEncryptedKey();
    /**
     * Description of what should be encrypted in message. You can pass null instead.
     *
     * @param encryptedData Array of EncryptedDataConfs.
     * @see org.ixretia.wasp.security.ws.conf.EncryptedDataConf
     */
    void setEncryptedData(EncryptedDataConf[] encryptedData);

    /**
     * Description of what should be encrypted in message.
     *
     * @return Array of EncryptedDataConfs.
     * @see org.ixretia.wasp.security.ws.conf.EncryptedDataConf
     */
    EncryptedDataConf[] getEncryptedData();

    /**
     * Create new EncryptedDataConf object.
     *
     * @return New EncryptedDataConf object.
     * @see org.ixretia.wasp.security.ws.conf.EncryptedDataConf
     */
    EncryptedDataConf newEncryptedData();

    /**
     * Set of referenceLists which should be used for message secured or encrypted parts references.
     *
     * @param referenceLists Array of ReferenceListConf. You can pass null instead.
     * @see org.ixretia.wasp.security.ws.conf.ReferenceListConf
     */
    void setReferenceLists(ReferenceListConf[] referenceLists);

    /**
     * Set of referenceLists which should be used for message secured parts references.
     *
     * @return Array of ReferenceListConf.
     * @see org.ixretia.wasp.security.ws.conf.ReferenceListConf
     */
    ReferenceListConf[] getReferenceLists();

    /**
     * Create new ReferenceListConf object.
     *
     * @return New ReferenceListConf object.
     * @see org.ixretia.wasp.security.ws.conf.ReferenceListConf
     */
    ReferenceListConf newReferenceList();

    /**
     * Says if fault message should be created as a part of secured message.
     * You can pass null instead.
     * @param secureFault Boolean.
     */
    void setSecureFault(Boolean secureFault);

    /**
     * Says if faults should be secured too.
     * @return Boolean.
     */
    Boolean getSecureFault();

    /**
     * Says if timestamp header entry should contain mustUnderstand attribute.
     * You can pass null instead.
     * @param mustUnderstandTimestampHeader boolean.
     */
    void setMustUnderstandTimestampHeader(Boolean mustUnderstandTimestampHeader);

    /**
     * Says if timestamp header entry should contain mustUnderstand attribute.
     * @return boolean.
     */
    Boolean getMustUnderstandTimestampHeader();

    /**
     * Set this property to true if message should really contain no security header.
     *
     * @return true if message should really contain no security header, null if setting is not defined
     */
    Boolean getNoSecurityHeader();

    /**
     * Set this property to true if message should really contain no security header.
     * @param noSecurityHeader true if message should really contain no security header.
     */
    void setNoSecurityHeader(Boolean noSecurityHeader);
}
