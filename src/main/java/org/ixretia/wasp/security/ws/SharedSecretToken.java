/*
 * Turns a named SecretKey into a "SymmetricKey" token configuration whose properties carry the
 * Base64-encoded key bytes and the key's algorithm name. The hint methods then tell callers how to
 * use the key: HMAC-SHA1 for signing, a CBC cipher chosen from the algorithm and key length for
 * encryption, reference by key name, and no key-encryption method.
 */
package org.ixretia.wasp.security.ws;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import org.garnetor.util.Base64;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;

/**
 * SharedSecretToken implements the shared secret "pseudo" token.
 * Shared secret tokens can then be used to sign and encrypt XML Documents.
 */

public class SharedSecretToken extends SecurityToken {

    /**
     * Read on each call through getEncoded and getAlgorithm, so the configuration and the hints
     * always reflect this key.
     */
    private SecretKey secretKey;

    /**
     * Create a shared secret token with the given secret key.
     * 
     * @param keyName The key name.
     * @param secretKey The secret key.
     */
    public SharedSecretToken(String keyName, SecretKey secretKey) {
        this.secretKey = secretKey;
        // The key name becomes the token id and so the wsu Id written into the configuration.
        setId(keyName);
    }

    /**
     * Emits exactly two properties in order: "encodedkey" with the Base64 key bytes, then
     * "keyalgorithm" with the algorithm name.
     */
    protected SecurityTokenConf getSecurityTokenConf(MessageConf messageConf) {
        SecurityTokenConf tokenConf = messageConf.newSecurityToken();
        if (getId() != null) {
            tokenConf.setWsuId(getId());
        }
        tokenConf.setType("SymmetricKey");
        List properties = new ArrayList();
        PropertyConf propertyConf = tokenConf.newProperty();
        propertyConf.setPropertyName("encodedkey");
        // The raw key material travels in the configuration as Base64 text.
        propertyConf.setPropertyValue(Base64.encodeToString(secretKey.getEncoded()));
        properties.add(propertyConf);
        propertyConf = tokenConf.newProperty();
        propertyConf.setPropertyName("keyalgorithm");
        propertyConf.setPropertyValue(secretKey.getAlgorithm());
        properties.add(propertyConf);
        tokenConf.setProperties((PropertyConf[]) properties.toArray(NULL_PROPERTY_CONF_ARRAY));
        return tokenConf;
    }

    /**
     * Shared secret token is referenced by key name.
     */
    protected String getTokenReferenceModeHint(SecurityElement securityElement) {
        return "keyname";
    }

    protected String getSignatureMethodHint() {
        return "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
    }

    protected String getEncryptionMethodHint() {
        // The algorithm name is matched exactly against "DESede" and "AES"; any other name throws
        // a wrapped NoSuchAlgorithmException.
        String algorithm = secretKey.getAlgorithm();
        if (algorithm.equals("DESede")) {
            return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
        } else if (algorithm.equals("AES")) {
            // Key length in bits comes from the encoded byte count: 16, 24 or 32 bytes give 128,
            // 192 or 256; a 20-byte key gives 160 and throws InvalidKeyException "key size 160".
            int keyBits = secretKey.getEncoded().length * 8;
            switch (keyBits) {
                case 128:
                    return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
                case 192:
                    return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
                case 256:
                    return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
                default:
                    throw new WSSecurityException(new InvalidKeyException("key size " + keyBits));
            }
        } else {
            throw new WSSecurityException(new NoSuchAlgorithmException(algorithm));
        }
    }

    /**
     * No default key encryption method is needed for shared secret.
     * 
     */
    protected String getKeyEncryptionMethodHint() {
        // Null tells callers that no key-encryption method applies to a shared secret.
        return null;
    }

}
