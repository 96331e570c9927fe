package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // HttpBasic is the default; /open says "no", /digest names its own, /wrong an unknown one
        String security = Files.readString(Path.of("wasp/conf/security.xml")).replace("</securityPreferences>",
                "<acceptingSecurityProviders>HttpBasic</acceptingSecurityProviders></securityPreferences>").replace("</config>",
                "<ServiceBinding name=\"/open\"><acceptingSecurityProviders>no</acceptingSecurityProviders></ServiceBinding>"
                + "<ServiceBinding name=\"/wrong\"><acceptingSecurityProviders>Nope</acceptingSecurityProviders></ServiceBinding>"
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

    @Test
    void anEndpointNamingAnUnknownProviderIsNotPublished() {
        Exception e = assertThrows(RuntimeException.class, () -> Registry.publish("/wrong", new HelloImpl()));
        assertTrue(e.getMessage().contains("Nope"), e.getMessage());
        assertEquals(null, Registry.getServiceEndpoint("/wrong"));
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

    @Test
    void digestServerAnswersAWrongPasswordWithAChallengeThatIsNotStale() throws Exception {
        String challenge = post("/digest", null).getHeaderField("WWW-Authenticate");
        HttpURLConnection wrong = post("/digest", digest(challenge, 1, base + "/digest", "nope"));
        assertEquals(401, wrong.getResponseCode());
        assertFalse(wrong.getHeaderField("WWW-Authenticate").contains("stale"), wrong.getHeaderField("WWW-Authenticate"));
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** The Authorization answering the challenge for the nonce count, request uri and password. */
    static String digest(String challenge, int nc, String uri, String password) throws Exception {
        Map<String, String> c = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(challenge);
        while (m.find()) c.put(m.group(1), m.group(2));
        String count = String.format("%08x", nc);
        String response = md5(md5("alice:" + c.get("realm") + ":" + password) + ":" + c.get("nonce") + ":" + count + ":c1:auth:" + md5("POST:" + uri));
        return "Digest username=\"alice\", realm=\"" + c.get("realm") + "\", nonce=\"" + c.get("nonce") + "\", uri=\"" + uri
                + "\", response=\"" + response + "\", opaque=\"" + c.get("opaque") + "\", cnonce=\"c1\", qop=auth, nc=" + count;
    }

    @Test
    void digestServerRefusesAReplayedCountAnotherUriAndAnUnknownNonce() throws Exception {
        String uri = base + "/digest";
        String challenge = post("/digest", null).getHeaderField("WWW-Authenticate");
        String first = digest(challenge, 1, uri, "wonder:land");
        assertEquals(200, post("/digest", first).getResponseCode());
        assertEquals(401, post("/digest", first).getResponseCode());
        // every request of the nonce counts, the refused one too
        assertEquals(200, post("/digest", digest(challenge, 3, uri, "wonder:land")).getResponseCode());
        assertEquals(400, post("/digest", digest(challenge, 4, base + "/open", "wonder:land")).getResponseCode());
        HttpURLConnection unknown = post("/digest", digest(challenge.replaceAll("nonce=\"[^\"]*\"", "nonce=\"x\""), 1, uri, "wonder:land"));
        assertEquals(401, unknown.getResponseCode());
        assertTrue(unknown.getHeaderField("WWW-Authenticate").contains("stale=\"TRUE\""));
    }
}
