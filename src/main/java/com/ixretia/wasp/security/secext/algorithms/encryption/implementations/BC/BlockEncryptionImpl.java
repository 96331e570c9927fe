/*
 * Encrypts and decrypts data with a CBC block cipher obtained on each call from the subclass's JCE
 * name and provider, and refuses all key wrap operations. Encryption takes the caller's IV or
 * draws a random one and puts it before the cipher text. Decryption reads the IV back from the
 * front, so both directions depend on engineGetIvLength.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.BC;

import com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethodSpi;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.EncryptionMethodParams;
import com.ixretia.wasp.security.secext.utils.PRNG;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A block cipher in CBC mode as XML Encryption uses it: the cipher text is the IV followed by the
 * encrypted, padded data. The subclasses name the algorithm, its IV length and the provider.
 */
public abstract class BlockEncryptionImpl extends EncryptionMethodSpi {

    public int getImplementedAlgorithmType() {
        return TYPE_BLOCK_ENCRYPTION;
    }

    private Cipher getCipher() throws XMLSecurityException {
        try {
            // A new Cipher on each call keeps calls independent. Lookup failures, such as an
            // unknown algorithm or a missing provider, become XMLSecurityException.
            return Cipher.getInstance(getImplementedAlgorithmJCE(), getRequiredProviderName());
        } catch (GeneralSecurityException e) {
            throw new XMLSecurityException("empty", e);
        }
    }

    public int engineGetBlockSize() {
        try {
            return getCipher().getBlockSize();
        } catch (XMLSecurityException e) {
            // Returns 0 when the cipher cannot be obtained, rather than throwing.
            return 0;
        }
    }

    /**
     * Block ciphers take no parameters.
     */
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

    public byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey) throws XMLSecurityException {
        byte[] IV = new byte[engineGetIvLength()];
        // The IV length is the subclass's, and the bytes come from the shared PRNG's SecureRandom.
        PRNG.getInstance().getSecureRandom().nextBytes(IV);
        return engineEncrypt(plaintextBytes, contentKey, IV);
    }

    public byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey, byte[] IV) throws XMLSecurityException {
        Cipher cipher = getCipher();
        try {
            cipher.init(Cipher.ENCRYPT_MODE, contentKey, new IvParameterSpec(IV));
            byte[] encrypted = cipher.doFinal(plaintextBytes);
            // The layout is IV then cipher text: a 16-byte IV and 32 encrypted bytes give 48
            // bytes, with the IV at 0..15. A caller's IV must have engineGetIvLength bytes, since
            // decryption splits at that length.
            byte[] result = new byte[IV.length + encrypted.length];
            System.arraycopy(IV, 0, result, 0, IV.length);
            System.arraycopy(encrypted, 0, result, IV.length, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new XMLSecurityException("empty", e);
        }
    }

    public byte[] engineDecrypt(byte[] ciphertextBytes, Key contentKey) throws XMLSecurityException {
        int ivLength = engineGetIvLength();
        // Guards the IV split: input shorter than the IV fails before any cipher work.
        if (ciphertextBytes.length < ivLength) {
            throw new XMLSecurityException("empty", new Object[]{"cipher text shorter than the IV"});
        }
        Cipher cipher = getCipher();
        try {
            cipher.init(Cipher.DECRYPT_MODE, contentKey, new IvParameterSpec(ciphertextBytes, 0, ivLength));
            // Only the bytes after the IV are decrypted. Padding errors or a wrong key surface as
            // XMLSecurityException.
            return cipher.doFinal(ciphertextBytes, ivLength, ciphertextBytes.length - ivLength);
        } catch (GeneralSecurityException e) {
            throw new XMLSecurityException("empty", e);
        }
    }

    public byte[] engineWrap(Key contentKey, Key wrapKey) throws XMLSecurityException {
        // Data ciphers cannot wrap keys; EncryptionMethod reports this type as usable only in
        // EncryptedData.
        throw new XMLSecurityException("encryption.algorithmCannotWrap");
    }

    public byte[] engineWrap(Key contentKey, Key wrapKey, byte[] IV) throws XMLSecurityException {
        throw new XMLSecurityException("encryption.algorithmCannotWrap");
    }

    public Key engineUnwrap(byte[] wrappedKey, Key wrapKey, String wrappedKeyAlgoURI) throws XMLSecurityException {
        throw new XMLSecurityException("encryption.algorithmCannotUnwrap");
    }
}
