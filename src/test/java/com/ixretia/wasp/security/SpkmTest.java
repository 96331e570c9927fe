/*
 * Checks SPKM security contexts between a client and the /spkm endpoint, with keys held in a
 * PKCS12 store that start() generates. start() also configures the SPKM server provider, the /spkm
 * binding with identity server, and a session manager with contextTTL and sweepInterval of 1.
 * client() authenticates an alias through the SPKM authenticator and attaches the resulting
 * credentials to a ServiceClient before it hands out a proxy. The tests read who() to see which
 * principal the endpoint saw.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.garnetor.security.AuthResult;
import org.garnetor.security.ContextExpiredException;
import org.garnetor.security.Credentials;
import org.garnetor.security.client.Current;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SPKM (spkm, smanager, interceptor): contexts set up with the session manager over key store keys. */
class SpkmTest {
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        String keys = home.resolve("conf/keys.p12").toString();
        // the server's and alice's keys are trusted (their certificates are trusted entries too); mallory's is not
        for (String alias : new String[] {"server", "alice", "mallory"}) {
            // Each alias gets a 2048-bit RSA key pair valid for 2 days, and its key password
            // equals the store password storepw, so one password reaches every key.
            HttpsTransportTest.keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                    "-validity", "2", "-keystore", keys, "-storetype", "PKCS12", "-storepass", "storepw", "-keypass", "storepw");
            if (alias.equals("mallory")) continue;
            String cert = home.resolve(alias + ".cer").toString();
            // The certificate is exported, then imported again under "<alias>-trusted" (e.g.
            // alice-trusted), so the store holds a key entry and a certificate-only entry side by
            // side.
            HttpsTransportTest.keytool("-exportcert", "-alias", alias, "-file", cert, "-keystore", keys, "-storepass", "storepw");
            HttpsTransportTest.keytool("-importcert", "-noprompt", "-alias", alias + "-trusted", "-file", cert, "-keystore", keys, "-storepass", "storepw");
        }
        // Makes two edits: the SPKM provider class is registered before </securityPreferences>,
        // then the key store, the /spkm binding and the session manager settings go before
        // </config>.
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</securityPreferences>",
                "<securityProviders><providerName>SPKM</providerName><providerClass>com.garnetor.wasp.security.spkm.SpkmServerProvider</providerClass>"
                + "</securityProviders></securityPreferences>").replace("</config>",
                "<keyStore name=\"main\"><location>conf/keys.p12</location><type>PKCS12</type><password>storepw</password></keyStore>"
                + "<ServiceBinding name=\"/spkm\"><acceptingSecurityProviders>SPKM</acceptingSecurityProviders><identityAssociations>"
                + "<providerName>SPKM</providerName><identityName>server</identityName><password>c3RvcmVwdw==</password></identityAssociations></ServiceBinding>"
                + "<SessionManagerConfig name=\"main\"><contextTTL>1</contextTTL><sweepInterval>1</sweepInterval></SessionManagerConfig></config>"));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/spkm", new SiteMinderTest.WhoImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /**
     * Order matters: authentication must succeed first. Its credentials go into the client's
     * context data under Stub.credentials. The SPKM provider is then made current with that client
     * as WebServiceStub, and only after that is the proxy created and used. A non-zero resultCode
     * throws the errorReason the authenticator returned.
     */
    static SiteMinderTest.Who client(String alias) throws Exception {
        Current current = Current.getInstance();
        AuthResult r = current.getAuthenticator("SPKM").authenticate(alias, "storepw".getBytes(StandardCharsets.UTF_8));
        if (r.resultCode != 0) throw r.errorReason;
        ServiceClient client = ServiceClient.create(base + "/spkm");
        client.getContextData().put("Stub.credentials", new Credentials[] {r.creds});
        current.setCurrentProvider("SPKM", Collections.singletonMap("WebServiceStub", client));
        return (SiteMinderTest.Who) client.createProxy(SiteMinderTest.Who.class);
    }

    @Test
    void aTrustedKeyCallsThroughItsContextWhichIsSetUpAgainAfterItsLifetime() throws Exception {
        SiteMinderTest.Who alice = client("alice");
        assertEquals("alice", alice.who());
        assertEquals("alice", alice.who());
        // The 3500 ms wait has to outlast the contextTTL and sweepInterval of 1 set in start().
        // The first call afterwards must fail with ContextExpiredException, and the next one
        // succeeds on a new context.
        Thread.sleep(3500);
        assertThrows(ContextExpiredException.class, alice::who);
        assertEquals("alice", alice.who());
    }

    @Test
    void anUntrustedKeyGetsNoContextAndAPlainRequestIsRefused() throws Exception {
        // The lambda covers both authentication and the call, so the "secure channel" text may
        // come from either one, on the exception itself or on its cause.
        Exception e = assertThrows(Exception.class, () -> client("mallory").who());
        assertTrue(String.valueOf(e.getCause()).contains("secure channel") || String.valueOf(e).contains("secure channel"), String.valueOf(e));
        // A raw POST with no SPKM context to a binding that accepts SPKM must get status 500.
        java.net.HttpURLConnection plain = (java.net.HttpURLConnection) new java.net.URL(base + "/spkm").openConnection();
        plain.setDoOutput(true);
        plain.setRequestProperty("Content-Type", "text/xml");
        plain.getOutputStream().write("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body><who/></Body></Envelope>".getBytes(StandardCharsets.UTF_8));
        assertEquals(500, plain.getResponseCode());
    }
}
