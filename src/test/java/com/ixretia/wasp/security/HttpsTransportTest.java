/*
 * Starts an HTTPS server from a temporary home whose PKCS12 key store is built with the JDK
 * keytool, then checks which server certificates clients accept. Setup copies the shipped server
 * and database settings and writes a security.xml that names the store and the key alias of the
 * https transport. It also points wasp.location at the home before ServerStart.start. The tests
 * change the shared key store file between calls with keytool, so what a new client trusts depends
 * on which trusted entries exist at that moment. The last test runs its own TLS socket with a key
 * for another host name, to reach host name verification.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HTTPS transport: the server listens over TLS with the key of the key store; clients trust its trusted entries. */
class HttpsTransportTest {
    /**
     * Temporary server home shared by all tests; its conf/keys.p12 is read by the server and
     * changed by the tests.
     */
    static Path home;

    /**
     * Runs keytool with the given arguments and fails the test when it exits with a nonzero
     * status, showing keytool's output as the message. The output is read to the end before
     * waitFor, so the child cannot block on a full pipe.
     */
    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        // Takes keytool from java.home, the runtime that runs the tests, rather than whatever is
        // on the PATH.
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Error output is merged into standard output, so one read collects both for the failure
        // message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        String ks = home.resolve("conf/keys.p12").toString();
        // Self-signed RSA key under alias server for CN=localhost, valid two days. The key
        // password equals the store password, which the transport settings below repeat.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "storepw", "-keypass", "storepw");
        // The store location is relative to the home, and the https transport takes the key under
        // alias server with password storepw. At this point the store holds no trusted certificate
        // entry.
        Files.writeString(home.resolve("conf/security.xml"), "<config>"
                + "<keyStore name=\"main\"><location>conf/keys.p12</location><type>PKCS12</type><password>storepw</password></keyStore>"
                + "<transport name=\"https\"><alias>server</alias><password>storepw</password></transport></config>");
        // Must be set before start, because the server reads its settings from this home.
        System.setProperty("wasp.location", home.toString());
        // Port 0 lets the system pick a free port; tests learn the real address from
        // Wasp.getAbsolutePath.
        ServerStart.start("https://localhost:0");
        Registry.publish("/hello", new HttpAuthTest.HelloImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void serverListensOverTlsAndClientsTrustOnlyTheKeyStoresTrustedCertificates() throws Exception {
        // The absolute https address of /hello, including the port the server actually bound.
        String url = Wasp.getAbsolutePath("https", "/hello");
        assertTrue(url.startsWith("https://localhost:"), url);
        // the key store has the server's key but no trusted certificate yet: the client refuses the server
        HttpAuthTest.Hello untrusting = (HttpAuthTest.Hello) ServiceClient.create(url).createProxy(HttpAuthTest.Hello.class);
        // The TLS failure is carried in the cause rather than in the outer exception, so the check
        // looks at the cause.
        Exception e = assertThrows(Exception.class, () -> untrusting.hello("you"));
        assertTrue(String.valueOf(e.getCause()).contains("SSL") || String.valueOf(e.getCause()).contains("certificate"), String.valueOf(e.getCause()));

        String ks = home.resolve("conf/keys.p12").toString();
        String cer = home.resolve("conf/server.cer").toString();
        // Exporting the server's own certificate and importing it under alias trusted adds the
        // trusted entry. A client created after this accepts the server.
        keytool("-exportcert", "-alias", "server", "-keystore", ks, "-storepass", "storepw", "-file", cer);
        keytool("-importcert", "-noprompt", "-alias", "trusted", "-file", cer, "-keystore", ks, "-storepass", "storepw");
        HttpAuthTest.Hello hello = (HttpAuthTest.Hello) ServiceClient.create(url).createProxy(HttpAuthTest.Hello.class);
        assertEquals("Hello you", hello.hello("you"));
    }

    @Test
    void aClientProgramOfItsOwnJvmCallsTheServerOverHttps() throws Exception {
        // Services the separate client program calls besides /hello.
        Registry.publish("/echo", new ClientProgramTest.EchoImpl());
        Registry.publish("/basic", new ClientProgramTest.HelloImpl());
        // the server's certificate trusted for the program's run only (the first test begins untrusting)
        String ks = home.resolve("conf/keys.p12").toString();
        String cer = home.resolve("conf/program.cer").toString();
        // Trusts the server under a second alias, program, for the duration of the client
        // program's run.
        keytool("-exportcert", "-alias", "server", "-keystore", ks, "-storepass", "storepw", "-file", cer);
        keytool("-importcert", "-noprompt", "-alias", "program", "-file", cer, "-keystore", ks, "-storepass", "storepw");
        // ClientProgramTest.client gets this home and the HTTPS base address without a path, and
        // returns the program's output.
        String out = ClientProgramTest.client(home, Wasp.getAbsolutePath("https", ""));
        // Removes the program entry again before the output is checked.
        keytool("-delete", "-alias", "program", "-keystore", ks, "-storepass", "storepw");
        assertTrue(out.contains("answer: Hello you"), out);
    }

    @Test
    void aTrustedCertificateForAnotherHostNameIsRefused() throws Exception {
        String ks = home.resolve("conf/keys.p12").toString();
        String cer = home.resolve("conf/wrong.cer").toString();
        // Adds a key pair for CN=wrong.example and trusts its certificate under alias
        // trustedwrong, so the client trusts a certificate whose name is not localhost.
        keytool("-genkeypair", "-alias", "wrong", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=wrong.example",
                "-validity", "2", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "storepw", "-keypass", "storepw");
        keytool("-exportcert", "-alias", "wrong", "-keystore", ks, "-storepass", "storepw", "-file", cer);
        keytool("-importcert", "-noprompt", "-alias", "trustedwrong", "-file", cer, "-keystore", ks, "-storepass", "storepw");
        // Reloads the updated file with the platform KeyStore and drops the server key, leaving
        // wrong as the only key entry for the key manager to present.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(ks))) {
            store.load(in, "storepw".toCharArray());
        }
        store.deleteEntry("server");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "storepw".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source keep the JSSE defaults; this context only needs to
        // serve the key.
        tls.init(keys.getKeyManagers(), null, null);
        // A separate TLS listener on a free port, apart from the WASP server.
        try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0)) {
            // Accepts one connection and reads a byte, which drives the server side of the
            // handshake. An IOException there is expected once the client drops the connection.
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read();
                } catch (IOException e) {
                    // the client hung up
                }
            }).start();
            HttpAuthTest.Hello hello = (HttpAuthTest.Hello) ServiceClient.create("https://localhost:" + server.getLocalPort() + "/hello")
                    .createProxy(HttpAuthTest.Hello.class);
            Exception e = assertThrows(Exception.class, () -> hello.hello("you"));
            // The certificate is trusted, so the refusal can only come from host name verification
            // naming localhost.
            assertTrue(String.valueOf(e.getCause()).contains("doesn't match host name 'localhost'"), String.valueOf(e.getCause()));
        }
    }
}
