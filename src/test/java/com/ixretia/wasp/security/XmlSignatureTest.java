/*
 * Exercises the XML-Signature engine found through SignatureFactory.getInstance() in two ways: an
 * enveloped signature over the WSDL the running server serves, and a detached signature over a
 * small document. Both sign with alice's key and certificate, read from the server's key store
 * through PStore, so start() must have run with a home that holds alice. home() is also used by
 * WSSecurityTest to build its server home.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.xml.ReaderTokenizer;
import com.garnetor.xml.security.SecurityConstants;
import com.garnetor.xml.security.SignatureFactoryImpl;
import com.ixretia.wasp.core.ServerStart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.PStore;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerResolver;
import org.garnetor.xml.security.SignatureCreator;
import org.garnetor.xml.security.SignatureFactory;
import org.garnetor.xml.security.SignatureVerifier;
import org.ixretia.wasp.Wasp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The XML-Signature engine of the "XML_SIGNATURE_FACTORY" entry: enveloped signatures of a document the server serves. */
class XmlSignatureTest {
    static String base;

    /** A server home whose key store (conf/keys.p12, password storepw) holds the key pairs of the aliases, trusted. */
    static Path home(String... aliases) throws Exception {
        // Each call makes a new temporary home, copies server.xml and database.xml from wasp/conf,
        // and writes a security.xml that adds the key store main before </config>.
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        String ks = home.resolve("conf/keys.p12").toString();
        for (String alias : aliases) {
            // Key password and store password are both storepw, so getKey(alias, "storepw")
            // reaches the key; -validity 2 gives two-day certificates.
            HttpsTransportTest.keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                    "-validity", "2", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "storepw", "-keypass", "storepw");
            String cer = home.resolve(alias + ".cer").toString();
            HttpsTransportTest.keytool("-exportcert", "-alias", alias, "-keystore", ks, "-storepass", "storepw", "-file", cer);
            // Every alias given here gets a trusted certificate entry named alias-trusted.
            HttpsTransportTest.keytool("-importcert", "-noprompt", "-alias", alias + "-trusted", "-file", cer, "-keystore", ks,
                    "-storepass", "storepw");
        }
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</config>",
                "<keyStore name=\"main\"><location>conf/keys.p12</location><type>PKCS12</type><password>storepw</password></keyStore>"
                + "</config>"));
        return home;
    }

    @BeforeAll
    static void start() throws Exception {
        // Only alice's key is needed by these tests.
        System.setProperty("wasp.location", home("alice").toString());
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        // the client security module registers the factory under this entry
        if (SignatureFactory.getInstance() == null)
            InitialReferencesRegistrar.addInitialReference(SignatureFactory.XML_SIGNATURE_FACTORY, new SignatureFactoryImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    static Tokenizer tokenizer(String xml) throws Exception {
        Tokenizer t = new ReaderTokenizer(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Advanced once so the tokenizer stands on the first token. The tests build a new
        // tokenizer for every create or verify call rather than reuse one.
        t.next();
        return t;
    }

    @Test
    void anEnvelopedSignatureOfAServedDocumentVerifiesUntilTheDocumentChanges() throws Exception {
        String wsdl;
        try (InputStream in = new URL(base + "/PingService/wsdl").openStream()) {
            wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        PrivateKey key = (PrivateKey) PStore.getInstance(null).getKeyStore().getKey("alice", "storepw");
        X509Certificate cert = (X509Certificate) PStore.getInstance(null).getKeyStore().getCertificateChain("alice")[0];

        SignatureCreator creator = SignatureFactory.getInstance().getSignatureCreator();
        creator.addTransformAlgorithm(SecurityConstants.ENVELOPED_TRANSFORM);
        // An empty reference URI with the enveloped transform signs the whole document except the
        // signature itself.
        creator.setReferenceURI("");
        // the signature goes into the root element, under its namespaces
        creator.addAncestorNamespaces(tokenizer(wsdl).getCurrentPrefixMap());
        Tokenizer signature = creator.createSignature(tokenizer(wsdl), key, cert);
        String signatureXml = new String(TokenizerResolver.toCanonicalForm(signature, false), StandardCharsets.UTF_8);
        // The signature is spliced in before the last "</", which is the root's end tag, so it
        // becomes the root's last child.
        int end = wsdl.lastIndexOf("</");
        String signed = wsdl.substring(0, end) + signatureXml + wsdl.substring(end);

        SignatureVerifier verifier = SignatureFactory.getInstance().getSignatureVerifier();
        assertTrue(verifier.verifyEnvelopedSignature(tokenizer(signed)));
        // The verifier reports the signer's certificate, which must be alice's.
        assertTrue(verifier.getCertificates()[0].equals(cert));

        // Relies on the served WSDL containing isAlive; without it the text would not change and
        // assertFalse would fail. A new verifier is taken for the changed copy.
        String changed = signed.replace("isAlive", "isDead");
        assertFalse(SignatureFactory.getInstance().getSignatureVerifier().verifyEnvelopedSignature(tokenizer(changed)));
    }

    @Test
    void aDetachedSignatureVerifiesAgainstItsDocumentGivenFirst() throws Exception {
        // This signature is detached: it has no enveloped transform and is kept apart from the
        // document.
        String document = "<order xmlns=\"urn:shop\" id=\"7\"><item count=\"2\">tea &amp; cake</item></order>";
        PrivateKey key = (PrivateKey) PStore.getInstance(null).getKeyStore().getKey("alice", "storepw");
        X509Certificate cert = (X509Certificate) PStore.getInstance(null).getKeyStore().getCertificateChain("alice")[0];
        SignatureCreator creator = SignatureFactory.getInstance().getSignatureCreator();
        creator.setReferenceURI("");
        String signature = new String(TokenizerResolver.toCanonicalForm(creator.createSignature(tokenizer(document), key, cert), false),
                StandardCharsets.UTF_8);

        // verify takes the document first and the signature second.
        assertTrue(SignatureFactory.getInstance().getSignatureVerifier().verify(tokenizer(document), tokenizer(signature)));
        // the same document written otherwise (attribute order, quotes, a character reference) is the same document
        assertTrue(SignatureFactory.getInstance().getSignatureVerifier().verify(
                tokenizer("<order id='7' xmlns='urn:shop'><item count='2'>tea &#38; cake</item></order>"), tokenizer(signature)));
        // Changing one attribute value from 2 to 20 breaks the digest.
        assertFalse(SignatureFactory.getInstance().getSignatureVerifier().verify(
                tokenizer(document.replace("count=\"2\"", "count=\"20\"")), tokenizer(signature)));
    }
}
