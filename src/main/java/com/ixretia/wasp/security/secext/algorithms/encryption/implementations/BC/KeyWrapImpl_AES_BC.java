/*
 * Wraps and unwraps secret keys with AES key wrap, through a Cipher built on each call from the
 * JCE name and provider. It refuses data encryption, caller-supplied IVs and init parameters.
 * Subclasses supply the URI, the provider and the IV length.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.BC;

import com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethodSpi;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.EncryptionMethodParams;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The AES key wrap of RFC 3394; the subclasses name the key size.
 */
public abstract class KeyWrapImpl_AES_BC extends EncryptionMethodSpi {

    public int getImplementedAlgorithmType() {
        return TYPE_KEY_WRAP;
    }

    public int engineGetBlockSize() {
        // RFC 3394 works on 64-bit blocks, so this is 8 bytes whatever the AES key size.
        return 8;
    }

    public EncryptionMethodParams engineInit(Document doc, EncryptionMethodParams params) throws XMLSecurityException {
        _doc = doc;
        if (params != null) {
            throw new XMLSecurityException("encryption.algorithmCannotEatInitParams");
        }
        return null;
    }

    public EncryptionMethodParams engineInit(Element encryptionMethodElem) throws XMLSecurityException {
        return null;
    }

    private Cipher getCipher(int mode, Key wrapKey) throws XMLSecurityException {
        try {
            Cipher cipher = Cipher.getInstance(getImplementedAlgorithmJCE(), getRequiredProviderName());
            // No IV parameter is passed; the key alone sets up wrap or unwrap mode. Init failures,
            // such as a wrong key size, become XMLSecurityException.
            cipher.init(mode, wrapKey);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new XMLSecurityException("empty", e);
        }
    }

    public byte[] engineWrap(Key contentKey, Key wrapKey) throws XMLSecurityException {
        try {
            // A 16-byte content key wraps to 24 bytes, one 8-byte block more than its input.
            return getCipher(Cipher.WRAP_MODE, wrapKey).wrap(contentKey);
        } catch (GeneralSecurityException e) {
            throw new XMLSecurityException("empty", e);
        }
    }

    public byte[] engineWrap(Key contentKey, Key wrapKey, byte[] IV) throws XMLSecurityException {
        // Only the two-argument wrap works; an IV here is refused.
        throw new XMLSecurityException("encryption.algorithmCannotUnderstandIV");
    }

    public Key engineUnwrap(byte[] wrappedKey, Key wrapKey, String wrappedKeyAlgoURI) throws XMLSecurityException {
        try {
            // The unwrapped bytes are rebuilt as a secret key whose algorithm comes from the
            // wrapped key's own URI, not from this wrap algorithm.
            return getCipher(Cipher.UNWRAP_MODE, wrapKey).unwrap(wrappedKey,
                    JCEMapper.getJCEKeyAlgorithmFromURI(wrappedKeyAlgoURI), Cipher.SECRET_KEY);
        } catch (GeneralSecurityException e) {
            throw new XMLSecurityException("empty", e);
        }
    }

    public byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey) throws XMLSecurityException {
        // Key wrap algorithms only carry keys, so all data encryption and decryption is refused.
        throw new XMLSecurityException("encryption.algorithmCannotEncryptDecrypt");
    }

    public byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey, byte[] IV) throws XMLSecurityException {
        throw new XMLSecurityException("encryption.algorithmCannotEncryptDecrypt");
    }

    public byte[] engineDecrypt(byte[] ciphertextBytes, Key contentKey) throws XMLSecurityException {
        throw new XMLSecurityException("encryption.algorithmCannotEncryptDecrypt");
    }
}
