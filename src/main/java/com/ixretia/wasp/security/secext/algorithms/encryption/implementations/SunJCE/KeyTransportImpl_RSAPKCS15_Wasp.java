/*
 * Wraps and unwraps content keys with RSA PKCS#1 v1.5 for XML Encryption, through PKCS15Cipher and
 * provider SunJCE. engineInit accepts no parameters and only creates the cipher; the input must be
 * a null params object or an EncryptionMethod element with no child nodes. engineWrap and
 * engineUnwrap re-initialize that cipher on each call, in encrypt or decrypt mode. Unwrapping
 * rebuilds a secret, public or private key from the decoded bytes according to the URI's key type.
 * Calls that need an IV or plain data encryption are refused with XMLSecurityException, since this
 * class only transports keys.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.SunJCE;

import com.ixretia.wasp.security.secext.algorithms.JCEMapper;
import com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethodSpi;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.EncryptionMethodParams;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.secext.utils.PRNG;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeyTransportImpl_RSAPKCS15_Wasp extends EncryptionMethodSpi {

    /**
     * Created only by engineInit and shared by the wrap, unwrap and block-size methods; it is null
     * until then.
     */
    PKCS15Cipher _cipher = null;

    public KeyTransportImpl_RSAPKCS15_Wasp() { }

    public String getRequiredProviderName() {
        return "SunJCE";
    }

    /**
     * Tells callers that this class handles key transport, which matches the encrypt and decrypt
     * methods below all refusing.
     */
    public int getImplementedAlgorithmType() {
        return TYPE_KEY_TRANSPORT;
    }

    public String getImplementedAlgorithmURI() {
        return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
    }

    /**
     * Key transport takes no IV, so -1 is returned instead of a byte count, and the engineWrap
     * overload that takes an IV throws.
     */
    public int engineGetIvLength() {
        return -1;
    }

    /**
     * Delegates to PKCS15Cipher once it exists, and returns 0 before engineInit.
     */
    public int engineGetBlockSize() {

        if (this._cipher != null) {
            return this._cipher.getInputBlockSize();
        } else {
            return 0;
        }
    }

    /**
     * The document is not kept; only a null params is accepted, and null is returned because this
     * algorithm has no parameters.
     */
    public EncryptionMethodParams engineInit(Document doc, EncryptionMethodParams params) throws XMLSecurityException {

        if (params == null) {
            this._cipher = new PKCS15Cipher();

            return params;
        }

        // Any parameter object, of whatever type, is rejected with a bare message ID.
        throw new XMLSecurityException("empty");
    }

    public EncryptionMethodParams engineInit(Element encryptionMethodElem)
            throws XMLSecurityException {

        // getChildNodes also counts text nodes, so even whitespace inside the element is refused.
        if (encryptionMethodElem.getChildNodes().getLength() != 0) {
            throw new XMLSecurityException("encryption."
                + "algorithmCannotEatInitParams");
        } else {
            this._cipher = new PKCS15Cipher();

            return null;
        }
    }

    /**
     * Encrypts the content key's encoded bytes as one block under wrapKey, re-initializing the
     * cipher with fresh randomness from PRNG on each call.
     */
    public byte[] engineWrap(Key contentKey, Key wrapKey)
            throws XMLSecurityException {
        try {
            this._cipher.init(Cipher.ENCRYPT_MODE, wrapKey,
                    PRNG.getInstance().getSecureRandom());

            byte contentKeyBytes[] = contentKey.getEncoded();
            byte result[] =
                this._cipher.encodeBlock(contentKeyBytes, 0,
                                           contentKeyBytes.length);

            return result;
        } catch (java.security.InvalidKeyException ex) {
            // Unlike in engineUnwrap, failures here carry descriptive text as the message ID
            // instead of "empty".
            throw new XMLSecurityException("Invalid Key", ex);
        } catch (javax.crypto.IllegalBlockSizeException ex) {
            throw new XMLSecurityException("Illegal bolck size", ex);
        } catch (javax.crypto.BadPaddingException ex) {
            throw new XMLSecurityException("Bad Padding", ex);
        }
    }

    /**
     * Decrypts wrappedKey and rebuilds a Key whose algorithm and type JCEMapper derives from
     * wrappedKeyAlgoURI, looked up for provider SunJCE.
     */
    public Key engineUnwrap(byte[] wrappedKey, Key wrapKey,
                            String wrappedKeyAlgoURI)
            throws XMLSecurityException {
        try {
            this._cipher.init(Cipher.DECRYPT_MODE, wrapKey, null);

            String keyAlgorithm = JCEMapper.translateURItoJCEID(
                    wrappedKeyAlgoURI, this.getRequiredProviderName()).getAlgorithmID();
            int    keyType      = JCEMapper.getKeyTypeFromURI(wrappedKeyAlgoURI);
            byte   decoded[]   =
                _cipher.decodeBlock(wrappedKey, 0, wrappedKey.length);

            // key types: 1 = public, 2 = private, 3 = secret
            if (keyType == Cipher.SECRET_KEY) {
                // A JCE ID may carry mode and padding after slashes, and only the part before the
                // first slash names the secret key, so an ID shaped A/B/C gives A; with no slash,
                // or a slash at position 0, the whole ID is kept.
                int slashPos = keyAlgorithm.indexOf('/');

                if (slashPos > 0) {
                    return new SecretKeySpec(decoded,
                                             keyAlgorithm.substring(0,
                                                 slashPos));
                } else {
                    return new SecretKeySpec(decoded, keyAlgorithm);
                }
            } else {
                try {
                    // Non-secret keys are decoded by a SunJCE KeyFactory, using X.509 encoding for
                    // public keys and PKCS#8 for private keys.
                    KeyFactory kf =
                        KeyFactory.getInstance(keyAlgorithm,
                                               this.getRequiredProviderName());

                    if (keyType == Cipher.PUBLIC_KEY) {
                        X509EncodedKeySpec pub = new X509EncodedKeySpec(
                                                     decoded);

                        return kf.generatePublic(pub);
                    } else if (keyType == Cipher.PRIVATE_KEY) {
                        PKCS8EncodedKeySpec priv = new PKCS8EncodedKeySpec(
                                                       decoded);

                        return kf.generatePrivate(priv);
                    }
                } catch (NoSuchProviderException e) {
                    // Provider, algorithm and spec errors all become InvalidKeyException, so the
                    // outer catch reports them the same way.
                    throw new java.security.InvalidKeyException(
                        "Unknown key type " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    throw new java.security.InvalidKeyException(
                        "Unknown key type " + e.getMessage());
                } catch (InvalidKeySpecException e) {
                    throw new java.security.InvalidKeyException(
                        "Unknown key type " + e.getMessage());
                }

                // Only reached for key types other than public, private and secret.
                throw new java.security.InvalidKeyException(
                    "Unknown key type " + keyType);
            }
        } catch (javax.crypto.BadPaddingException ex) {
            // Every failure, padding errors included, leaves as XMLSecurityException with message
            // ID "empty" and its cause.
            throw new XMLSecurityException("empty", ex);
        } catch (java.security.InvalidKeyException ex) {
            throw new XMLSecurityException("empty", ex);
        } catch (javax.crypto.IllegalBlockSizeException ex) {
            throw new XMLSecurityException("empty", ex);
        }
    }

    /**
     * An IV cannot be used with this algorithm, so this overload always throws.
     */
    public byte[] engineWrap(Key contentKey, Key wrapKey, byte[] IV)
            throws XMLSecurityException {
        throw new XMLSecurityException("encryption."
                                     + "algorithmCannotUnderstandIV");
    }

    /**
     * Bulk data encryption and decryption are not offered by this key transport algorithm; this
     * method and the two below always throw.
     */
    public byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey)
            throws XMLSecurityException {
        throw new XMLSecurityException("encryption."
                                     + "algorithmCannotEncryptDecrypt");
    }

    public byte[] engineEncrypt(byte[] plaintextBytes, Key contentKey,
                                byte[] IV)
            throws XMLSecurityException {
        throw new XMLSecurityException("encryption."
                                     + "algorithmCannotEncryptDecrypt");
    }

    public byte[] engineDecrypt(byte[] ciphertextBytes, Key contentKey)
            throws XMLSecurityException {
        throw new XMLSecurityException("encryption."
                                     + "algorithmCannotEncryptDecrypt");
    }
}
