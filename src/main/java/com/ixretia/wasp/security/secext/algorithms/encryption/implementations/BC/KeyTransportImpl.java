/*
 * Fixes the type and the provider for BouncyCastle key transport algorithms, and refuses the data
 * operations and IV-based wrapping. The plain wrap, unwrap, initialization and sizes are left to
 * subclasses.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.BC;

import com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethodSpi;

import java.security.Key;

import org.apache.xml.security.exceptions.XMLSecurityException;

/**
 * A key transport by the BouncyCastle provider: it wraps keys only, without an IV.
 */
public abstract class KeyTransportImpl extends EncryptionMethodSpi {

    public int getImplementedAlgorithmType() {
        return TYPE_KEY_TRANSPORT;
    }

    public String getRequiredProviderName() {
        return "BC";
    }

    public byte[] engineWrap(Key contentKey, Key wrapKey, byte[] IV) throws XMLSecurityException {
        // Key transport takes no IV, so only the two-argument engineWrap can succeed.
        throw new XMLSecurityException("encryption.algorithmCannotUnderstandIV");
    }

    public byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey) throws XMLSecurityException {
        // Transport algorithms only carry keys; EncryptionMethod marks this type as usable in
        // EncryptedKey only.
        throw new XMLSecurityException("encryption.algorithmCannotEncryptDecrypt");
    }

    public byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey, byte[] IV) throws XMLSecurityException {
        throw new XMLSecurityException("encryption.algorithmCannotEncryptDecrypt");
    }

    public byte[] engineDecrypt(byte[] ciphertextBytes, Key contentKey) throws XMLSecurityException {
        throw new XMLSecurityException("encryption.algorithmCannotEncryptDecrypt");
    }
}
