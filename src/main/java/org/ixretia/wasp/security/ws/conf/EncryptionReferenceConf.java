package org.ixretia.wasp.security.ws.conf;

/**
 * Holds only a refUri. It extends no ElementConf, so unlike ReferenceConf it has no wsu:Id.
 */
public interface EncryptionReferenceConf {
    /**
     * Set refUri to encrypted element.
     * @param refUri String in form #wsu:Id.
     */
    void setRefUri(String refUri);
    /**
     * URI to message element that should be encrypted.
     *
     * Element could be encrypted element (reference to EncryptedData).
     * Supported references are to element that has reference wsu:Id or
     * to EncryptedElement (or EncryptedData) or EncryptedKey.
     *
     * @return String wsu:Id or EncryptedKey related id.
     *
     */
    String getRefUri();
}
