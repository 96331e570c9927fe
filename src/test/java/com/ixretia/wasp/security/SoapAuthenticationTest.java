/*
 * Checks header-based Basic authentication: /soapauth runs the server header processor, and the
 * configuration adds user alice with password wonderland. Client credentials live in a session
 * opened by AuthenticationHelper.startClientAuthSession and closed by endClientAuthSession. The
 * single proxy hello, created once in start(), is used for every call, so whichever session is
 * open decides each outcome.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.wasp.security.soapauth.AuthData;
import com.garnetor.wasp.security.soapauth.AuthErrorCode;
import com.garnetor.wasp.security.soapauth.AuthenticationHelper;
import com.ixretia.wasp.core.ServerStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SOAP-Authentication Basic (soapauth): the BasicAuth header of the client's session, checked by the endpoint. */
class SoapAuthenticationTest {
    static HttpAuthTest.Hello hello;

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</config>",
                "<ServiceBinding name=\"/soapauth\"><headerProcessors>com.garnetor.wasp.security.soapauth.ServerHeaderProcessor</headerProcessors>"
                + "</ServiceBinding><user name=\"alice\"><password>wonderland</password></user></config>"));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        Registry.publish("/soapauth", new HttpAuthTest.HelloImpl());
        // The proxy is looked up after publish, at the address Wasp reports for /soapauth.
        hello = (HttpAuthTest.Hello) Registry.lookup(Wasp.getAbsolutePath("http", "/soapauth"), HttpAuthTest.Hello.class);
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /**
     * Closes the client session after each test, whatever the test left open.
     */
    @AfterEach
    void endSession() {
        AuthenticationHelper.endClientAuthSession(null);
    }

    @Test
    void theRightPasswordIsAuthenticatedAndAWrongOneOrNoneGetsTheFault() {
        // A fresh one-element AuthErrorCode array is passed each time and never read; only this
        // first start's return value is asserted.
        assertTrue(AuthenticationHelper.startClientAuthSession(null, "alice", "wonderland", new AuthErrorCode[1], AuthData.BASIC_AUTH_TYPE));
        assertEquals("Hello you", hello.hello("you"));
        // Replaces the credentials with a wrong password. The return value is not checked; the
        // fault on the next call is.
        AuthenticationHelper.startClientAuthSession(null, "alice", "wonder", new AuthErrorCode[1], AuthData.BASIC_AUTH_TYPE);
        Exception wrong = assertThrows(Exception.class, () -> hello.hello("you"));
        assertTrue(String.valueOf(wrong).contains("Authentication failed"), String.valueOf(wrong));
        AuthenticationHelper.endClientAuthSession(null);
        // With the session ended no credentials are sent, and the call must still fail.
        assertThrows(Exception.class, () -> hello.hello("you"));
    }
}
