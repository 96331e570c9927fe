package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.client.Current;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTP authentication of endpoints: the security providers named by <ServiceBinding> and wasp/conf/security.xml. */
class HttpAuthTest {
    static String base;

    public interface Hello {
        String hello(String name);
    }

    public static class HelloImpl implements Hello {
        public String hello(String name) {
            return "Hello " + name;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        for (String f : new String[] {"server.xml", "database.xml"})
            Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
        String security = Files.readString(Path.of("wasp/conf/security.xml")).replace("</config>",
                "<ServiceBinding name=\"/basic\"><acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></ServiceBinding>"
                + "<ServiceBinding name=\"/digest\"><acceptingSecurityProviders>HttpDigest</acceptingSecurityProviders></ServiceBinding>"
                + "<user name=\"alice\"><password>wonder:land</password></user></config>");
        Files.writeString(home.resolve("conf/security.xml"), security);
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/basic", new HelloImpl());
        Registry.publish("/digest", new HelloImpl());
        Registry.publish("/open", new HelloImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    static HttpURLConnection post(String path, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (authorization != null) c.setRequestProperty("Authorization", authorization);
        c.getOutputStream().write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<m:hello xmlns:m=\"urn:x\"><name>x</name></m:hello></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        return c;
    }

    static String basic(String userPass) {
        return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void basicServerChallengesMissingAndWrongCredentialsAndPassesAValidUser() throws Exception {
        HttpURLConnection none = post("/basic", null);
        assertEquals(401, none.getResponseCode());
        assertEquals("Basic realm=\"" + base + "/basic\"", none.getHeaderField("WWW-Authenticate"));
        assertEquals(401, post("/basic", basic("alice:wonder")).getResponseCode());
        assertEquals(401, post("/basic", basic("bob:wonder:land")).getResponseCode());
        assertEquals(401, post("/basic", basic("alice")).getResponseCode());
        assertEquals(401, post("/basic", "Digest x").getResponseCode());
        // the password is what follows the first colon
        assertEquals(200, post("/basic", basic("alice:wonder:land")).getResponseCode());
        assertEquals(200, post("/open", null).getResponseCode());
    }

    static Hello client(String provider, String path, String user, String password) throws Exception {
        ServiceClient client = ServiceClient.create(base + path);
        Current current = Current.getInstance();
        AuthResult r = current.getAuthenticator(provider).authenticate(user, password.getBytes(StandardCharsets.UTF_8));
        assertEquals(0, r.resultCode);
        Map params = new HashMap();
        params.put("WebServiceStub", client);
        current.setCurrentProvider(provider, params);
        client.getContextData().put("Stub.credentials", new Credentials[] {r.creds});
        return (Hello) client.createProxy(Hello.class);
    }

    @Test
    void basicClientSendsTheCredentialsOfItsContext() throws Exception {
        assertEquals("Hello you", client("HttpBasic", "/basic", "alice", "wonder:land").hello("you"));
        Exception e = assertThrows(Exception.class, () -> client("HttpBasic", "/basic", "alice", "nope").hello("you"));
        assertTrue(String.valueOf(e.getCause()).contains("401"), String.valueOf(e.getCause()));
    }

    @Test
    void digestServerChallengesAndTheClientAnswersWithTheDigestOfItsPassword() throws Exception {
        HttpURLConnection none = post("/digest", null);
        assertEquals(401, none.getResponseCode());
        String challenge = none.getHeaderField("WWW-Authenticate");
        assertTrue(challenge.startsWith("Digest realm=\"HttpDigestAuthentication " + base + "/digest\""), challenge);
        assertTrue(challenge.contains("qop=\"auth\""), challenge);
        assertEquals(401, post("/digest", basic("alice:wonder:land")).getResponseCode());
        Hello hello = client("HttpDigest", "/digest", "alice", "wonder:land");
        // the second call counts on with the same nonce
        assertEquals("Hello you", hello.hello("you"));
        assertEquals("Hello again", hello.hello("again"));
        assertThrows(Exception.class, () -> client("HttpDigest", "/digest", "alice", "nope").hello("you"));
    }
}
