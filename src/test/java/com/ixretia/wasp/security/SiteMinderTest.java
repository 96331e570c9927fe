/*
 * Publishes WhoImpl at /sm, whose binding lists one accepting provider, and posts raw SOAP
 * requests to it with chosen HTTP headers. The test checks that a request carrying an SM-USERDN
 * header and an SMSESSION cookie is answered with that DN as the caller. It also checks that a
 * request carrying neither is not answered with 200. Who and WhoImpl are reused by
 * ServiceIdentityTest and SpkmTest.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SiteMinder (SmServerProvider, SmInterceptor): the headers and cookies of the agent in front name the caller. */
class SiteMinderTest {
    static String base;

    public interface Who {
        String who();
    }

    public static class WhoImpl implements Who {
        public String who() {
            // There is no null check here: if no invoker principal were found, getName would throw
            // NullPointerException inside the call.
            return WaspSecurity.getInvokerFirstPrincipal().getName();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(home.resolve("conf/security.xml"), Files.readString(Path.of("wasp/conf/security.xml")).replace("</config>",
                "<ServiceBinding name=\"/sm\"><acceptingSecurityProviders>Siteminder</acceptingSecurityProviders></ServiceBinding></config>"));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/sm", new WhoImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /**
     * Headers come as flat name/value pairs, so call("A", "1", "B", "2") sets two headers, and an
     * odd count makes headers[i + 1] throw ArrayIndexOutOfBoundsException. Returns the status code
     * as text and the response body, or "" when no body stream is available.
     */
    static String[] call(String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/sm").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        c.getOutputStream().write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<m:who xmlns:m=\"urn:x\"/></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        // For status 400 and above getInputStream throws, so the body is read from the error
        // stream, which may be null.
        java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] {String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    @Test
    void theAgentsHeadersNameTheCallerAndARequestWithoutThemIsRefused() throws Exception {
        String[] alice = call("SM-USERDN", "cn=alice", "Cookie", "SMSESSION=abc; other=1");
        assertEquals("200", alice[0], alice[1]);
        // The DN must be the whole text of one element, not just appear somewhere in the body.
        assertTrue(alice[1].contains(">cn=alice<"), alice[1]);
        String[] none = call();
        // Without the agent's header and cookie, the status must differ from 200 and no DN may
        // appear in the body.
        assertTrue(!none[0].equals("200") && !none[1].contains("cn="), none[0] + " " + none[1]);
    }
}
