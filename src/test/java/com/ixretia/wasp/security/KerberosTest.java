/*
 * Starts an embedded Apache Kerby KDC on localhost for realm EXAMPLE.COM and a server whose /krb
 * binding accepts the Kerberos provider. It then checks that a KDC principal calls the service as
 * its own user name. The KDC is set up first because the java.security.krb5.conf property points
 * at krb5.conf in the KDC's work directory, which is the server home. The client helper
 * authenticates through the Kerberos authenticator, attaches the credentials to a service client
 * and makes Kerberos the current provider before creating the proxy.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Collections;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.client.Current;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kerberos: GSS krb5 contexts with the server's identity, against a KDC on localhost (Apache Kerby). */
class KerberosTest {
    /**
     * Shared by the whole class; it is stopped after the server.
     */
    static SimpleKdcServer kdc;
    /**
     * HTTP base address of the server without a path; the helper appends /krb.
     */
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(home.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        // TCP only, so one free port is enough.
        kdc.setAllowUdp(false);
        // Borrows a free port by opening and closing a socket; the KDC binds it afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            kdc.setKdcTcpPort(s.getLocalPort());
        }
        kdc.init();
        kdc.start();
        // alice is the calling user. krb is the service identity, whose password servicepw also
        // goes, Base64 encoded, into the binding below.
        kdc.createPrincipal("alice@EXAMPLE.COM", "alicepw");
        kdc.createPrincipal("krb@EXAMPLE.COM", "servicepw");
        System.setProperty("java.security.krb5.conf", home.resolve("krb5.conf").toString());
        for (String f : new String[] {"server.xml", "database.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        // /krb accepts Kerberos; its identity, the service principal "krb" (clients find it by the URI prefix of the
        // provider's serviceIdentities), logs in at the KDC
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</securityPreferences>",
                "<securityProviders><providerName>Kerberos</providerName><providerClass>com.garnetor.wasp.security.kerberos.KrbServerProvider</providerClass>"
                + "</securityProviders></securityPreferences>").replace("</config>",
                "<ServiceBinding name=\"/krb\"><acceptingSecurityProviders>Kerberos</acceptingSecurityProviders><identityAssociations>"
                + "<providerName>Kerberos</providerName><identityName>krb</identityName><password>"
                + Base64.getEncoder().encodeToString("servicepw".getBytes(StandardCharsets.UTF_8)) + "</password></identityAssociations>"
                + "</ServiceBinding><securityProviderPreferences name=\"Kerberos\"><serviceIdentities><uri>http://localhost:</uri>"
                + "<identity>krb</identity></serviceIdentities><serviceRealm>EXAMPLE.COM</serviceRealm></securityProviderPreferences></config>"));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/krb", new SiteMinderTest.WhoImpl());
    }

    @AfterAll
    static void stop() throws Exception {
        ServerStart.stop();
        kdc.stop();
    }

    /**
     * Authenticates user and password at the KDC and throws the authenticator's error reason on
     * any nonzero result code. On success the credentials go into the client's context data under
     * Stub.credentials. The client is then registered with the current provider under
     * WebServiceStub before the proxy is built.
     */
    static SiteMinderTest.Who client(String user, String password) throws Exception {
        Current current = Current.getInstance();
        AuthResult r = current.getAuthenticator("Kerberos").authenticate(user, password.getBytes(StandardCharsets.UTF_8));
        if (r.resultCode != 0) throw r.errorReason;
        ServiceClient client = ServiceClient.create(base + "/krb");
        client.getContextData().put("Stub.credentials", new Credentials[] {r.creds});
        current.setCurrentProvider("Kerberos", Collections.singletonMap("WebServiceStub", client));
        return (SiteMinderTest.Who) client.createProxy(SiteMinderTest.Who.class);
    }

    @Test
    void aPrincipalOfTheKdcCallsAsItsMappedUserAndAnUnknownOneIsRefused() throws Exception {
        SiteMinderTest.Who alice = client("alice", "alicepw");
        // Two calls in a row both answer alice, so a repeated call on the same client is accepted
        // as well.
        assertEquals("alice", alice.who());
        assertEquals("alice", alice.who());
        // mallory is no KDC principal, so the helper already fails at authentication. The not
        // found text may sit in the exception or in its cause.
        Exception e = assertThrows(Exception.class, () -> client("mallory", "x"));
        assertTrue(String.valueOf(e).contains("not found") || String.valueOf(e.getCause()).contains("not found"), String.valueOf(e) + " / " + e.getCause());
    }
}
