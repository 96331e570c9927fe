/*
 * Starts an HTTPS server that demands client certificates, with the SSL provider on /who mapping
 * the caller's certificate to a configured user. One PKCS12 store holds keys for server, alice and
 * bob, each also trusted under its alias plus -trusted, and serves both the server and the
 * clients. Only alice is declared as a user. A client without a certificate and bob with a trusted
 * certificate are both refused.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixretia.wasp.core.ServerStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.garnetor.security.Credentials;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSL client authentication: with needsClientAuth the user of the client's certificate is the caller (SSL provider). */
class SSLClientAuthTest {
    /**
     * Home shared by setup and test; its key store also supplies the client credentials.
     */
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        String ks = home.resolve("conf/keys.p12").toString();
        // Each key is generated, exported to conf/<alias>.cer and imported back as a trusted
        // entry, so all three certificates are trusted.
        for (String[] key : new String[][] {{"server", "CN=localhost"}, {"alice", "CN=alice"}, {"bob", "CN=bob"}}) {
            HttpsTransportTest.keytool("-genkeypair", "-alias", key[0], "-keyalg", "RSA", "-keysize", "2048", "-dname", key[1],
                    "-validity", "2", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "storepw", "-keypass", "storepw");
            String cer = home.resolve("conf/" + key[0] + ".cer").toString();
            HttpsTransportTest.keytool("-exportcert", "-alias", key[0], "-keystore", ks, "-storepass", "storepw", "-file", cer);
            HttpsTransportTest.keytool("-importcert", "-noprompt", "-alias", key[0] + "-trusted", "-file", cer, "-keystore", ks, "-storepass", "storepw");
        }
        // The transport serves key server with needsClientAuth true, so every handshake asks for a
        // client certificate. /who accepts only the SSL provider.
        Files.writeString(home.resolve("conf/security.xml"), "<config><securityPreferences name=\"main\"><securityProviders>"
                + "<providerName>SSL</providerName><providerClass>com.garnetor.wasp.security.ssl.SSLServerProvider</providerClass>"
                + "</securityProviders></securityPreferences>"
                + "<keyStore name=\"main\"><location>conf/keys.p12</location><type>PKCS12</type><password>storepw</password></keyStore>"
                + "<transport name=\"https\"><alias>server</alias><password>storepw</password><needsClientAuth>true</needsClientAuth></transport>"
                + "<ServiceBinding name=\"/who\"><acceptingSecurityProviders>SSL</acceptingSecurityProviders></ServiceBinding>"
                + "<user name=\"alice\"><password>secret</password></user></config>");
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("https://localhost:0");
        Registry.publish("/who", new WSSecurityTest.EchoImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void aClientWithoutAKeyOrWithACertificateOfNoUserIsRefusedAndTheUserOfTheClientsCertificateIsTheCaller() throws Exception {
        String url = Wasp.getAbsolutePath("https", "/who");
        WSSecurityTest.Echo anonymous = (WSSecurityTest.Echo) ServiceClient.create(url).createProxy(WSSecurityTest.Echo.class);
        // No credentials are set, so the client offers no certificate and the call fails.
        assertThrows(Exception.class, () -> anonymous.echo("hi"));

        // alice's key is taken from the key store with the store password as SSL credentials. The
        // echo reply names her as the caller.
        Credentials key = WaspSecurity.acquireClientCredentials("alice", "storepw", "SSL");
        ServiceClient client = ServiceClient.create(url);
        WaspSecurity.setCredentials(client, new Credentials[] {key});
        assertEquals("hi from alice", ((WSSecurityTest.Echo) client.createProxy(WSSecurityTest.Echo.class)).echo("hi"));
        // bob's certificate is trusted, but no <user> is bob; nor is he seen as alice (no earlier TLS session is resumed)
        ServiceClient bob = ServiceClient.create(url);
        // A new client carries bob's credentials, so nothing of alice's client is used.
        WaspSecurity.setCredentials(bob, new Credentials[] {WaspSecurity.acquireClientCredentials("bob", "storepw", "SSL")});
        assertThrows(Exception.class, () -> ((WSSecurityTest.Echo) bob.createProxy(WSSecurityTest.Echo.class)).echo("hi"));
    }
}
