/*
 * Wraps and unwraps content keys with RSA-OAEP for XML Encryption. One of the two engineInit
 * methods must run first: it settles the OAEPParams, builds a JCE RSA cipher for the mapped
 * algorithm and required provider, and resolves the digest named by the parameters. It then stores
 * the cipher, the digest and the OAEP parameter bytes together in an OAEPCipher. engineWrap and
 * engineUnwrap reuse that cipher and re-initialize it on each call in encrypt or decrypt mode.
 * Unwrapping rebuilds a secret, public or private key object from the decoded bytes, according to
 * the key type of the wrapped key's algorithm URI. JCE failures surface as XMLSecurityException
 * with message ID "empty" and the original cause.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.BC;

import com.ixretia.wasp.security.secext.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import com.ixretia.wasp.security.secext.algorithms.encryption.helper.OAEPCipher;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.EncryptionMethodParams;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.OAEPParams;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.secext.utils.PRNG;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeyTransportImpl_RSAOAEP_BC extends KeyTransportImpl {
    /**
     * Parameters chosen by the last engineInit call, which is also the value that call returns.
     */
    OAEPParams _params = null;
    /**
     * Built by engineInit and shared by engineWrap, engineUnwrap and engineGetBlockSize; it stays
     * null until then, so wrapping or unwrapping before init throws NullPointerException.
     */
    OAEPCipher _cipher = null;

    public KeyTransportImpl_RSAOAEP_BC() {
    }

    /**
     * Key transport takes no IV here, so -1 is returned instead of a byte count.
     */
    public int engineGetIvLength() {
        return -1;
    }

    public String getImplementedAlgorithmURI() {
        return "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
    }

    /**
     * Reports the OAEPCipher's input block size once engineInit has built it, and 0 before that.
     */
    public int engineGetBlockSize() {

        if (_cipher != null) {
            return _cipher.getInputBlockSize();
        } else {
            return 0;
        }
    }

    /**
     * Keeps doc for later digest lookups; a null params selects new OAEPParams(null, null), which
     * is also returned so the caller sees the values actually in use.
     */
    public EncryptionMethodParams engineInit(Document doc, EncryptionMethodParams params) throws XMLSecurityException {
        _doc = doc;

        if (params == null) {
            _params = new OAEPParams(null, null);
        } else if (params instanceof OAEPParams) {
            _params = (OAEPParams) params;
        } else {
            // Other parameter types are rejected before any cipher is created, so a previously
            // built _cipher stays in place.
            throw new XMLSecurityException("empty",
                    new Object[]{"Paramter of RSAOAEP is not instance-of OAEPParams"});
        }

        try {
            // The RSA cipher comes from the JCE name and provider that getImplementedAlgorithmJCE
            // and getRequiredProviderName report; an unknown algorithm, provider or padding raises
            // one of the catches below.
            Cipher rsaCipher = Cipher.getInstance(
                    getImplementedAlgorithmJCE(),
                    getRequiredProviderName());
            // The digest is resolved from the parameters' DigestMethod URI against the stored
            // document and handed to OAEPCipher together with the OAEP parameter bytes.
            MessageDigestAlgorithm mda =
                    MessageDigestAlgorithm.getInstance(
                    _doc,
                    _params.getDigestMethodURI());
            MessageDigest md = mda.getAlgorithm();

            this._cipher = new OAEPCipher(rsaCipher, md, _params.getOAEPParamBytes());

        } catch (NoSuchAlgorithmException ex) {
            // Each JCE lookup failure is rethrown with message ID "empty" and the cause attached.
            throw new XMLSecurityException("empty", ex);
        } catch (NoSuchProviderException ex) {
            throw new XMLSecurityException("empty", ex);

        } catch (NoSuchPaddingException ex) {
            throw new XMLSecurityException("empty", ex);

        }

        return _params;
    }

    /**
     * Reads the parameters from an EncryptionMethod element instead of taking them from the
     * caller; _doc is not set here, so the digest lookup uses whatever document an earlier
     * engineInit(Document, ...) call stored.
     */
    public EncryptionMethodParams engineInit(Element encryptionMethodElem)
            throws XMLSecurityException {

        this._params = new OAEPParams(encryptionMethodElem);

        try {
            Cipher rsaCipher = Cipher.getInstance(
                    getImplementedAlgorithmJCE(),
                    getRequiredProviderName());
            MessageDigestAlgorithm mda =
                    MessageDigestAlgorithm.getInstance(
                            _doc,
                            _params.getDigestMethodURI());
            MessageDigest md = mda.getAlgorithm();

            // Replaces any cipher built by an earlier init, so the next wrap or unwrap uses the
            // new digest and parameter bytes.
            this._cipher =
                    new OAEPCipher(rsaCipher, md, _params.getOAEPParamBytes());

        } catch (NoSuchAlgorithmException ex) {
            throw new XMLSecurityException("empty", ex);
        } catch (NoSuchProviderException ex) {
            throw new XMLSecurityException("empty", ex);

        } catch (NoSuchPaddingException ex) {
            throw new XMLSecurityException("empty", ex);
        }

        return _params;
    }

    /**
     * Encrypts the content key's encoded bytes under wrapKey in a single encodeBlock call.
     */
    public byte[] engineWrap(Key contentKey, Key wrapKey)
            throws XMLSecurityException {
        try {
            // The cipher is re-initialized on every call with fresh randomness from PRNG, so the
            // same instance can alternate between wrapping and unwrapping.
            this._cipher.init(Cipher.ENCRYPT_MODE, wrapKey,
                    PRNG.getInstance().getSecureRandom());

            byte contentKeyBytes[] = contentKey.getEncoded();
            byte result[] =
                this._cipher.encodeBlock(contentKeyBytes, 0,
                                           contentKeyBytes.length);

            return result;
        } catch (BadPaddingException ex) {
            throw new XMLSecurityException("empty", ex);
        } catch (InvalidKeyException ex) {
            throw new XMLSecurityException("empty", ex);

        } catch (IllegalBlockSizeException ex) {
            throw new XMLSecurityException("empty", ex);

        }
    }

    /**
     * Decrypts wrappedKey and rebuilds a Key of the algorithm and type that JCEMapper derives from
     * wrappedKeyAlgoURI.
     */
    public Key engineUnwrap(byte[] wrappedKey, Key wrapKey,
                            String wrappedKeyAlgoURI)
            throws XMLSecurityException {

        try {
            this._cipher.init(Cipher.DECRYPT_MODE, wrapKey, null);

            // The JCE algorithm ID is used unchanged as the key algorithm name, both for
            // SecretKeySpec and for KeyFactory.
            String keyAlgorithm        = JCEMapper.translateURItoJCEID(wrappedKeyAlgoURI,
                                              this.getRequiredProviderName()).getAlgorithmID();
            int    keyType             = JCEMapper.getKeyTypeFromURI(wrappedKeyAlgoURI);
            byte   decoded[]           = this._cipher.decodeBlock(wrappedKey, 0, wrappedKey.length);

            // key types: 1 = public, 2 = private, 3 = secret
            if (keyType == Cipher.SECRET_KEY) {
                // Secret keys are built directly from the raw decoded bytes, with no key factory
                // involved.
                return new SecretKeySpec(decoded, keyAlgorithm);
            } else {
                try {
                    // Public keys are read as X.509 encoded and private keys as PKCS#8 encoded,
                    // both through a KeyFactory from the same provider.
                    KeyFactory kf = KeyFactory.getInstance(keyAlgorithm, this.getRequiredProviderName());

                    if (keyType == Cipher.PUBLIC_KEY) {
                        X509EncodedKeySpec pub = new X509EncodedKeySpec(decoded);

                        return kf.generatePublic(pub);
                    } else if (keyType == Cipher.PRIVATE_KEY) {
                        PKCS8EncodedKeySpec priv = new PKCS8EncodedKeySpec(decoded);

                        return kf.generatePrivate(priv);
                    }
                } catch (NoSuchProviderException e) {
                    // Factory and spec failures become InvalidKeyException, which the outer catch
                    // then wraps in XMLSecurityException.
                    throw new InvalidKeyException("Unknown key type " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    throw new InvalidKeyException("Unknown key type " + e.getMessage());
                } catch (InvalidKeySpecException e) {
                    throw new InvalidKeyException("Unknown key type " + e.getMessage());
                }

                // Reached for any key type other than the three handled above; a key type of 0,
                // for example, ends here.
                throw new InvalidKeyException("Unknown key type " + keyType);
            }

        } catch (BadPaddingException ex) {
            // Padding errors, such as those from a wrong key or a damaged block, are reported with
            // the same "empty" message ID.
            throw new XMLSecurityException("empty", ex);
        } catch (InvalidKeyException ex) {
            throw new XMLSecurityException("empty", ex);

        } catch (IllegalBlockSizeException ex) {
            throw new XMLSecurityException("empty", ex);

        }
    }
}
