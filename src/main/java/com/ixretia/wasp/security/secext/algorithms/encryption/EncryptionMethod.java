/*
 * Binds an XML Encryption algorithm URI to an instance of its implementation class and forwards
 * encryption, decryption, wrapping and unwrapping to it. The constructor looks the URI up in a
 * static table filled when the class initializes, creates the class by reflection and lets it
 * check the parameters. encryptB64 and decryptB64 exchange Base64 text, while wrap and unwrap use
 * raw bytes.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption;

import com.ixretia.wasp.security.secext.algorithms.Algorithm;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.EncryptionMethodParams;

import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Document;

/**
 * An xenc:EncryptionMethod element together with the implementation of its algorithm. The
 * implementations are registered by algorithm URI; those of the BC package need the BouncyCastle
 * provider, which is added when missing, the others the JCE provider SunJCE.
 */
public class EncryptionMethod extends Algorithm {

    /**
     * Maps each URI to a class name. A class is loaded only when an EncryptionMethod for its URI
     * is built, so a bad class name fails there, not at registration.
     */
    private static final HashMap implementations = new HashMap();

    static {
        // The BC implementations ask for the provider by that name, so it is installed only when
        // absent. If the BouncyCastle class cannot be created, the NoClassDefFoundError from
        // newInstance stops this class from initializing.
        if (Security.getProvider("BC") == null) {
            Security.addProvider((Provider) newInstance("org.bouncycastle.jce.provider.BouncyCastleProvider"));
        }
        String bc = "com.ixretia.wasp.security.secext.algorithms.encryption.implementations.BC.";
        String sun = "com.ixretia.wasp.security.secext.algorithms.encryption.implementations.SunJCE.";
        register(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128, bc + "BlockEncryptionImpl_AES128_BC");
        register(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES192, bc + "BlockEncryptionImpl_AES192_BC");
        register(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256, bc + "BlockEncryptionImpl_AES256_BC");
        register(EncryptionConstants.ALGO_ID_BLOCKCIPHER_TRIPLEDES, bc + "BlockEncryptionImpl_TRIPLEDES_BC");
        register(EncryptionConstants.ALGO_ID_KEYWRAP_AES128, bc + "KeyWrapImpl_AES128_BC");
        register(EncryptionConstants.ALGO_ID_KEYWRAP_AES192, bc + "KeyWrapImpl_AES192_BC");
        register(EncryptionConstants.ALGO_ID_KEYWRAP_AES256, bc + "KeyWrapImpl_AES256_BC");
        register(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP, bc + "KeyTransportImpl_RSAOAEP_BC");
        register(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSA15, sun + "KeyTransportImpl_RSAPKCS15_Wasp");
    }

    private final EncryptionMethodSpi encryptionMethodSpi;
    private final EncryptionMethodParams params;

    public EncryptionMethod(Document doc, String algorithmURI, EncryptionMethodParams params) throws XMLSecurityException {
        super(doc, algorithmURI);
        String className = (String) implementations.get(algorithmURI);
        // An unregistered URI fails here, before any class loading.
        if (className == null) {
            throw new XMLSecurityException("algorithms.NoSuchAlgorithm", new Object[]{algorithmURI, "no implementation registered"});
        }
        try {
            // Any failure, including a class that does not extend EncryptionMethodSpi, becomes an
            // XMLSecurityException naming the URI.
            encryptionMethodSpi = (EncryptionMethodSpi) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new XMLSecurityException("algorithms.NoSuchAlgorithm", new Object[]{algorithmURI, e.getMessage()}, e);
        }
        // The document is set before engineInit so the implementation holds it during
        // initialization. The stored params are what engineInit returns; for the BC block and AES
        // wrap implementations that is null, and any non-null input throws instead.
        encryptionMethodSpi._doc = doc;
        this.params = encryptionMethodSpi.engineInit(doc, params);
    }

    /**
     * Registers the implementation of an algorithm URI; a later registration replaces an earlier one.
     */
    public static void register(String algorithmURI, String implementingClass) {
        implementations.put(algorithmURI, implementingClass);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            // Every creation failure is reported as the class being undefined, without the
            // original cause.
            throw new NoClassDefFoundError(className);
        }
    }

    public String getBaseNamespace() {
        return EncryptionConstants.EncryptionSpecNS;
    }

    public String getBaseLocalName() {
        return EncryptionConstants._TAG_ENCRYPTIONMETHOD;
    }

    public EncryptionMethodParams getParams() {
        return params;
    }

    public int getIvLength() {
        return encryptionMethodSpi.engineGetIvLength();
    }

    public boolean getUsableInEncryptedData() {
        // These two getters are complementary: block encryption is usable only in EncryptedData,
        // and key wrap and key transport only in EncryptedKey.
        return encryptionMethodSpi.getImplementedAlgorithmType() == EncryptionMethodSpi.TYPE_BLOCK_ENCRYPTION;
    }

    public boolean getUsableInEncryptedKey() {
        return encryptionMethodSpi.getImplementedAlgorithmType() != EncryptionMethodSpi.TYPE_BLOCK_ENCRYPTION;
    }

    /**
     * @return a secret key of the algorithm's key type holding the bytes
     */
    public Key createSecretKeyFromBytes(byte[] keyBytes) throws XMLSecurityException {
        // The key algorithm name comes from the library's table for this URI. SecretKeySpec does
        // not check the byte count against it, so the caller must supply the right length.
        String keyAlgorithm = JCEMapper.getJCEKeyAlgorithmFromURI(getAlgorithmURI());
        if (keyAlgorithm == null) {
            throw new XMLSecurityException("algorithms.NoSuchAlgorithm", new Object[]{getAlgorithmURI(), "no key algorithm"});
        }
        return new SecretKeySpec(keyBytes, keyAlgorithm);
    }

    public String encryptB64(byte[] plaintextBytes, Key contentKey) throws XMLSecurityException {
        // Without an IV the implementation chooses one; the block implementations draw a random IV
        // and put it before the cipher text.
        return Base64.encode(encryptionMethodSpi.engineEncrypt(plaintextBytes, contentKey));
    }

    public String encryptB64(byte[] plaintextBytes, Key contentKey, byte[] IV) throws XMLSecurityException {
        return Base64.encode(encryptionMethodSpi.engineEncrypt(plaintextBytes, contentKey, IV));
    }

    public byte[] decryptB64(String ciphertext, Key contentKey) throws XMLSecurityException {
        try {
            // Malformed Base64 becomes an XMLSecurityException, the same type as a failed
            // decryption.
            return encryptionMethodSpi.engineDecrypt(Base64.decode(ciphertext), contentKey);
        } catch (Base64DecodingException e) {
            throw new XMLSecurityException("empty", e);
        }
    }

    public byte[] wrap(Key contentKey, Key wrapKey) throws XMLSecurityException {
        return encryptionMethodSpi.engineWrap(contentKey, wrapKey);
    }

    public byte[] wrap(Key contentKey, Key wrapKey, byte[] IV) throws XMLSecurityException {
        return encryptionMethodSpi.engineWrap(contentKey, wrapKey, IV);
    }

    /**
     * The wrapped key's own URI lets the implementation name the algorithm of the key it rebuilds.
     */
    public Key unwrap(byte[] wrappedKey, Key wrapKey, String wrappedKeyAlgoURI) throws XMLSecurityException {
        return encryptionMethodSpi.engineUnwrap(wrappedKey, wrapKey, wrappedKeyAlgoURI);
    }
}
