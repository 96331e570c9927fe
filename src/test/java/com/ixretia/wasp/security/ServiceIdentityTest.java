/*
 * Checks that calls to an endpoint run under the identity its ServiceBinding names. start() writes
 * a security.xml that gives only /svc a run-as identity, then publishes the same RunAsImpl class
 * at both /svc and /plain. The test calls each endpoint through a proxy and compares the Subject
 * names they report. The static base is set by start() and must exist before any lookup.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixretia.wasp.core.ServerStart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.util.Base64;

import javax.security.auth.Subject;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JAASCallMediator: a call runs as the endpoint's service identity where its settings name one. */
class ServiceIdentityTest {
    static String base;

    public static class RunAsImpl implements SiteMinderTest.Who {
        @SuppressWarnings("removal")
        public String who() {
            Subject s = Subject.getSubject(AccessController.getContext());
            // With no Subject on the access control context the answer is "nobody"; otherwise it
            // is the first principal's name, and a Subject without principals would make next()
            // throw NoSuchElementException.
            return s == null ? "nobody" : s.getPrincipals().iterator().next().getName();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        // The binding goes in just before </config>, and its password is the Base64 of the UTF-8
        // bytes of "pw".
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</config>",
                "<ServiceBinding name=\"/svc\"><identityAssociations><providerName>HttpBasic</providerName><identityName>svc</identityName>"
                + "<password>" + Base64.getEncoder().encodeToString("pw".getBytes(StandardCharsets.UTF_8)) + "</password>"
                + "</identityAssociations></ServiceBinding></config>"));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        // The start address names port 0, so the real base address is read back from Wasp after
        // the start.
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/svc", new RunAsImpl());
        Registry.publish("/plain", new RunAsImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void anEndpointWithAnIdentityRunsItsCallsAsThatSubjectAndOneWithoutRunsPlain() throws Exception {
        assertEquals("svc", ((SiteMinderTest.Who) Registry.lookup(base + "/svc", SiteMinderTest.Who.class)).who());
        // /plain has no binding, so no Subject is bound during its call and the answer is
        // "nobody".
        assertEquals("nobody", ((SiteMinderTest.Who) Registry.lookup(base + "/plain", SiteMinderTest.Who.class)).who());
    }
}
