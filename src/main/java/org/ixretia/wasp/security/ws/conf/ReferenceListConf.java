package org.ixretia.wasp.security.ws.conf;

/**
 * Holds EncryptionReferenceConf entries. As an OrderedElementConf the list has an Integer order
 * and an optional wsu:Id, which the entries themselves lack.
 */
public interface ReferenceListConf extends OrderedElementConf {

    /**
     * Set of references identifying encrypted elements in message.
     *
     * Element could be encrypted element (reference to EncryptedData).
     * Supported references are to element that has reference wsu:Id or
     * to EncryptedElement (or EncryptedData) or EncryptedKey.
     *
     * @param references Array of EncryptionReferenceConfs.
     */
    void setReferences(EncryptionReferenceConf[] references);

    /**
     * Set of references identifying encrypted elements in message.
     *
     * @return Array of EncryptionReferenceConfs.
     */
    EncryptionReferenceConf[] getReferences();

    /**
     * EncryptionReferenceConf configuration object.
     * @return New EncryptionReferenceConf object.
     */
    EncryptionReferenceConf newReference();
}
