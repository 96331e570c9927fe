package org.ixretia.wasp.security.ws.conf;

/**
 * Settings for one encrypted key. It shares algorithm, key info, IV and order with
 * EncryptedDataConf through EncryptedTypeConf. Its references use EncryptionReferenceConf, the
 * same type a ReferenceListConf holds, so both name their targets by a refUri string.
 */
public interface EncryptedKeyConf extends EncryptedTypeConf {
    /**
     * Encrypted key should include information about referenced keys that should decrypt its
     * content. That can be some AgreementMethod key or DerivendKey information
     * or directly reference to some EncryptedKey or EncryptedData elements.
     *
     * You can pass null instead.
     *
     * @param references Array of EncryptionReferenceConfs.
     */
    void setReferences(EncryptionReferenceConf[] references);

    /**
     * Encrypted key should include information about referenced keys that should decrypt its
     * content. That can be some AgreementMethod key or DerivendKey information
     * or directly reference to some EncryptedKey or EncryptedData elements.
     *
     * @return Array of EncryptionReferenceConfs.
     */
    EncryptionReferenceConf[] getReferences();

    /**
     * Encryption reference configuration object.
     * @return New EncryptionReferenceConf object.
     */
    EncryptionReferenceConf newReference();

    /**
     * This method replace common EncryptedKey mechanism.
     * If this property is set than encoded key is included and all other
     * key related configration information are not used.
     *
     * @param encodedStoredKey Already encrypted (encoded) session key.
     */
    void setEncodedStoredKey(byte[] encodedStoredKey);

    /**
     * This method replace common EncryptedKey mechanism.
     * If this property is set than encoded key is included and all other
     * key related configration information are not used.
     *
     * @return Already encrypted (encoded) session key.
     */
    byte[] getEncodedStoredKey();

}
