package org.ixretia.wasp.security.ws.conf;

/**
 * Settings for one encrypted-data entry. Algorithm, key info, IV, wsu:Id and order come from
 * EncryptedTypeConf. The flags here are Boolean objects, so each can be true, false or null.
 */
public interface EncryptedDataConf extends EncryptedTypeConf {
    /**
     * If message body or elements should be encrypted WSSE header entry should include xenc:DataReference to
     * encrypted data.
     * @param encryptElementContent Boolean parameter.
     *      True parameter force to not encrypt element itself, just its content.
     */
    void setEncryptElementContent(Boolean encryptElementContent);

    /**
     * If message body or elements should be encrypted WSSE header entry should include xenc:DataReference to
     * encrypted data.
     * @return Boolean parameter.
     *      True parameter force to not encrypt element itself, just its content.
     */
    Boolean getEncryptElementContent();

    /**
     * Enable or disable encryption of message body.
     * @param encryptBody Boolean
     */
    void setEncryptBody(Boolean encryptBody);

    /**
     * Enable or disable encryption of message body.
     * @return Boolean
     */
    Boolean getEncryptBody();

    /**
     * wsu:Id string of element for encryption. Element is specified by wsu:Id string.
     * @param encryptionTargetId String element identifier (wsu:Id encoding).
     */
    void setEncryptionTargetId(String encryptionTargetId);

    /**
     * wsu:Id string of element for encryption. Element is specified by wsu:Id string.
     * @return String element identifier (wsu:Id encoding).
     */
    String getEncryptionTargetId();
}
