/*
 * Checks that an EncryptionMethod built from an XML Encryption algorithm URI encrypts and decrypts
 * data with the CBC block ciphers, and wraps and unwraps keys with AES key wrap, RSA-OAEP and RSA
 * PKCS#1 v1.5. init runs once and creates the shared namespace-aware document and one RSA pair
 * that every test and the key helper use. Block ciphers are expected to accept only EncryptedData
 * use, and key algorithms only EncryptedKey use.
 */
package com.ixretia.wasp.security.secext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethod;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.OAEPParams;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The secext crypto plug-ins behind EncryptionMethod: block encryption, key wrap and key transport. */
class EncryptionMethodTest {
    /**
     * Algorithm URIs are formed by appending a name, as in XENC + "aes128-cbc".
     */
    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    static Document doc;
    static KeyPair rsa;

    @BeforeAll
    static void init() throws Exception {
        // The Apache XML Security library must be initialised before its algorithms are used.
        Init.init();
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        doc = f.newDocumentBuilder().newDocument();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit modulus gives 256-byte blocks, so OAEP with SHA-1 can carry up to 256 - 2*20
        // - 2 = 214 bytes, enough for the 32-byte AES key.
        g.initialize(2048);
        rsa = g.generateKeyPair();
    }

    /**
     * The bytes follow k[i] = i*7 + 1, giving 1, 8, 15, and so on, so equal arguments always give
     * equal keys; bytes must be a length the algorithm accepts.
     */
    static Key key(String algorithm, int bytes) throws Exception {
        byte[] k = new byte[bytes];
        for (int i = 0; i < bytes; i++) k[i] = (byte) (i * 7 + 1);
        return new EncryptionMethod(doc, algorithm, null).createSecretKeyFromBytes(k);
    }

    @Test
    void blockCiphersPrependTheirIvAndDecryptWhatTheyEncrypt() throws Exception {
        byte[] plain = "<a>content of the body</a>".getBytes(StandardCharsets.UTF_8);
        // Each row holds the name, the key length in bytes and the expected IV length, which is 16
        // for AES and 8 for triple DES.
        String[][] ciphers = {{"aes128-cbc", "16", "16"}, {"aes192-cbc", "24", "16"}, {"aes256-cbc", "32", "16"}, {"tripledes-cbc", "24", "8"}};
        for (String[] c : ciphers) {
            EncryptionMethod m = new EncryptionMethod(doc, XENC + c[0], null);
            assertTrue(m.getUsableInEncryptedData() && !m.getUsableInEncryptedKey(), c[0]);
            assertEquals(Integer.parseInt(c[2]), m.getIvLength(), c[0]);
            Key key = key(XENC + c[0], Integer.parseInt(c[1]));
            // The IV is passed in explicitly so the test knows which bytes must lead the decoded
            // output.
            byte[] iv = new byte[m.getIvLength()];
            String encrypted = m.encryptB64(plain, key, iv);
            // The MIME decoder ignores line breaks in the Base64 text, and the first iv.length
            // decoded bytes must equal the given IV.
            assertArrayEquals(iv, java.util.Arrays.copyOf(java.util.Base64.getMimeDecoder().decode(encrypted), iv.length), c[0]);
            assertArrayEquals(plain, m.decryptB64(encrypted, key), c[0]);
            // a fresh IV each time
            assertNotEquals(m.encryptB64(plain, key), m.encryptB64(plain, key), c[0]);
            // A block cipher is expected to refuse key wrapping.
            assertThrows(XMLSecurityException.class, () -> m.wrap(key, key), c[0]);
        }
        // a cipher text shorter than the IV is no cipher text
        assertThrows(XMLSecurityException.class, () -> new EncryptionMethod(doc, XENC + "aes128-cbc", null)
                .decryptB64("AAAA", key(XENC + "aes128-cbc", 16)));
    }

    @Test
    void keysAreWrappedWithAesAndTransportedWithRsaOaepOrPkcs1() throws Exception {
        Key content = key(XENC + "aes256-cbc", 32);
        EncryptionMethod kw = new EncryptionMethod(doc, XENC + "kw-aes128", null);
        assertTrue(kw.getUsableInEncryptedKey() && !kw.getUsableInEncryptedData());
        // kw-aes128 needs a 16-byte key-encryption key, built here under the aes128-cbc URI.
        Key kek = key(XENC + "aes128-cbc", 16);
        // unwrap takes the URI of the wrapped key's algorithm so that it can rebuild a key of that
        // type.
        assertArrayEquals(content.getEncoded(), kw.unwrap(kw.wrap(content, kek), kek, XENC + "aes256-cbc").getEncoded());

        // A null first argument is expected to default the digest to SHA-1; the label is bound
        // into the OAEP padding.
        EncryptionMethod oaep = new EncryptionMethod(doc, XENC + "rsa-oaep-mgf1p", new OAEPParams(null, "label".getBytes()));
        assertEquals("http://www.w3.org/2000/09/xmldsig#sha1", ((OAEPParams) oaep.getParams()).getDigestMethodURI());
        byte[] wrapped = oaep.wrap(content, rsa.getPublic());
        assertArrayEquals(content.getEncoded(), oaep.unwrap(wrapped, rsa.getPrivate(), XENC + "aes256-cbc").getEncoded());
        // other OAEP parameters do not open it
        EncryptionMethod other = new EncryptionMethod(doc, XENC + "rsa-oaep-mgf1p", new OAEPParams(null, "other".getBytes()));
        // The label differs from the one used to wrap, so unwrapping must fail.
        assertThrows(XMLSecurityException.class, () -> other.unwrap(wrapped, rsa.getPrivate(), XENC + "aes256-cbc"));

        EncryptionMethod pkcs1 = new EncryptionMethod(doc, XENC + "rsa-1_5", null);
        Key unwrapped = pkcs1.unwrap(pkcs1.wrap(content, rsa.getPublic()), rsa.getPrivate(), XENC + "aes256-cbc");
        assertArrayEquals(content.getEncoded(), unwrapped.getEncoded());
        // The key type comes from the aes256-cbc URI passed to unwrap.
        assertEquals("AES", unwrapped.getAlgorithm());
        assertFalse(pkcs1.getUsableInEncryptedData());
        // An unknown algorithm URI is rejected when the object is built.
        assertThrows(XMLSecurityException.class, () -> new EncryptionMethod(doc, XENC + "unknown", null));
    }
}
