package org.ixretia.wasp.security.ws.conf;

/**
 * Members shared by encrypted data and encrypted keys. It extends OrderedElementConf, so every
 * instance also has an optional wsu:Id and an Integer order; being an Integer, the order may be
 * null. Each new... factory returns the type its matching setter takes: newKeyInfo() gives a
 * KeyInfoConf for setKeyInfo, and newEncryptionMethodProperty() gives a PropertyConf for the
 * properties array.
 */
public interface EncryptedTypeConf extends OrderedElementConf {
    /**
     * Encryption algorithm used for data encryption.
     * Mandatory
     * @param encryptionMethodAlgorithm String.
     */
    void setEncryptionMethodAlgorithm(String encryptionMethodAlgorithm);

    /**
     * Encryption algorithm used for data encryption.
     * Mandatory
     * @return String.
     */
    String getEncryptionMethodAlgorithm();

    /**
     * Encryption algorithm properties. If any EncryptionMethod properties should be include
     * this tag.
     * Optional. You can pass null instead.
     * @param encryptionMethodProperties Array of PropertyConfs.
     */
    void setEncryptionMethodProperties(PropertyConf[] encryptionMethodProperties);

    /**
     * Encryption algorithm properties. If any EncryptionMethod properties should be include
     * this tag.
     * Optional.
     * @return Array of PropertyConfs.
     */
    PropertyConf[] getEncryptionMethodProperties();

    /**
     * Encryption algorithm propertions configuration object.
     * @return New PropertyConf object.
     */
    PropertyConf newEncryptionMethodProperty();

    /**
     * Message receiver has to have method how to obtain or decrypt keys
     * for message decryption. That information is stored in KeyInfo object.
     * Usually it is information for selecting right certificate from certificate store.
     *
     * Mandatory
     * @param keyInfo KeyInfo conf object
     */
    void setKeyInfo(KeyInfoConf keyInfo);

    /**
     * Message receiver has to have method how to obtain or decrypt keys
     * for message decryption. That information is stored in KeyInfo object.
     * Usually it is information for selecting right certificate from certificate store.
     *
     * @return KeyInfo conf object
     */
    KeyInfoConf getKeyInfo();

    /**
     * Message receiver has to have method how to obtain or decrypt keys
     * for message decryption. That information is stored in KeyInfo object.
     * Usually it is information for selecting right certificate from certificate store.
     *
     * @return New KeyInfoConf object
     */
    KeyInfoConf newKeyInfo();

    /**
     * Initialization vector for the cipher.
     * @param IV byte array containing iv.
     */
    void setIV(byte[] IV);

    /**
     * Initialization vector for the cipher.
     * @return byte array containing iv.
     */
    byte[] getIV();
}
