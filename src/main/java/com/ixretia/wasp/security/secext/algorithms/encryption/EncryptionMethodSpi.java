/*
 * Declares what an XML Encryption algorithm implementation supplies: its URI, provider, type, IV
 * and block sizes, parameter handling, and the wrap, unwrap, encrypt and decrypt operations.
 * EncryptionMethod creates a subclass by URI and forwards each call to it; the shown subclasses
 * throw for operations outside their type.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption;

import com.ixretia.wasp.security.secext.algorithms.encryption.params.EncryptionMethodParams;

import java.security.Key;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An implementation of one XML Encryption algorithm, chosen by <code>EncryptionMethod</code> by its
 * URI.
 */
public abstract class EncryptionMethodSpi {
    /** Algorithm types: block encryption, symmetric key wrap, key transport. */
    public static final int TYPE_BLOCK_ENCRYPTION = 1;
    /**
     * These are compared with getImplementedAlgorithmType. EncryptionMethod treats 1 as data
     * encryption and any other value as key encryption.
     */
    public static final int TYPE_KEY_WRAP = 2;
    public static final int TYPE_KEY_TRANSPORT = 3;

    /**
     * Set by EncryptionMethod before engineInit, and again by the shown engineInit(Document, ...)
     * implementations.
     */
    protected Document _doc = null;

    public abstract String getImplementedAlgorithmURI();

    public abstract String getRequiredProviderName();

    /**
     * @return one of the TYPE_ constants
     */
    public abstract int getImplementedAlgorithmType();

    /**
     * @return the JCE name of the implemented algorithm
     */
    public String getImplementedAlgorithmJCE() {
        // Null when the library has no mapping for the URI. The BC subclasses pass this name, with
        // getRequiredProviderName, to Cipher.getInstance.
        return JCEMapper.translateURItoJCEID(getImplementedAlgorithmURI());
    }

    public abstract int engineGetIvLength();

    public abstract int engineGetBlockSize();

    public abstract EncryptionMethodParams engineInit(Document doc, EncryptionMethodParams params) throws XMLSecurityException;

    public abstract EncryptionMethodParams engineInit(Element encryptionMethodElem) throws XMLSecurityException;

    public abstract byte[] engineWrap(Key contentKey, Key wrapKey) throws XMLSecurityException;

    public abstract byte[] engineWrap(Key contentKey, Key wrapKey, byte[] IV) throws XMLSecurityException;

    public abstract Key engineUnwrap(byte[] wrappedKey, Key wrapKey, String wrappedKeyAlgoURI) throws XMLSecurityException;

    public abstract byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey) throws XMLSecurityException;

    public abstract byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey, byte[] IV) throws XMLSecurityException;

    public abstract byte[] engineDecrypt(byte[] ciphertextBytes, Key contentKey) throws XMLSecurityException;
}
