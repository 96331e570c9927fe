/*
 * Checks WS-Security message protection end to end. Each test publishes EchoImpl at its own path
 * with a WSSecurityInterceptor and an IncomingValidator, secures a ServiceClient with its own
 * MessageSecurity, and calls echo. record() keeps the bytes of each request so tests can post them
 * again raw through post(), and tamper() rewrites them in flight. start() reuses
 * XmlSignatureTest.home with keys for alice and server and adds a user alice with password secret;
 * every endpoint lives on that one server.
 */
package com.ixretia.wasp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;
import com.ixretia.wasp.security.ws.provider.WSSecurityInterceptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.security.ws.IncomingValidator;
import org.ixretia.wasp.security.ws.EncryptedData;
import org.ixretia.wasp.security.ws.MessageSecurity;
import org.ixretia.wasp.security.ws.PasswordOption;
import org.ixretia.wasp.security.ws.UsernameToken;
import org.ixretia.wasp.security.ws.Signature;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.X509Token;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WS-Security: secured SOAP calls through the WSSecurityInterceptor of clients and endpoints. */
class WSSecurityTest {
    static String base;

    public interface Echo {
        String echo(String text);
    }

    /** Answers the text with the name of the caller. */
    public static class EchoImpl implements Echo {
        public String echo(String text) {
            java.security.Principal caller = WaspSecurity.getInvokerFirstPrincipal();
            // A call that no token authenticated has no invoker principal and answers "... from
            // nobody", as the encryption test expects.
            return text + " from " + (caller == null ? "nobody" : caller.getName());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("wasp.location", XmlSignatureTest.home("alice", "server").toString());
        // home() has already written security.xml there; the user alice is appended to that file
        // before the server starts.
        java.nio.file.Path security = java.nio.file.Path.of(System.getProperty("wasp.location"), "conf/security.xml");
        java.nio.file.Files.writeString(security, java.nio.file.Files.readString(security).replace("</config>",
                "<user name=\"alice\"><password>secret</password></user></config>"));
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /** An endpoint with the WS-Security interceptor whose requests must pass the validator. */
    static ServiceEndpoint publish(String path, IncomingValidator validator) throws Exception {
        Registry.publish(path, new EchoImpl());
        ServiceEndpoint endpoint = Registry.getServiceEndpoint(path);
        // The interceptor goes in at position 3 of the endpoint's chain. The MessageSecurity
        // carries only the validator and sets no tokens or elements of its own.
        endpoint.getInterceptors().insert(new WSSecurityInterceptor(), 3);
        MessageSecurity security = new MessageSecurity();
        security.setValidator(validator);
        security.setContextSecurity(endpoint);
        return endpoint;
    }

    static ServiceClient client(String path, MessageSecurity security) throws Exception {
        ServiceClient client = ServiceClient.create(base + path);
        client.getInterceptors().insert(new WSSecurityInterceptor(), 3);
        // The caller's MessageSecurity decides what the client adds to each request, and the
        // interceptor is inserted at position 3, as on the endpoint.
        security.setContextSecurity(client);
        return client;
    }

    /** Replaces a text in the request on its way to the server, after the client secured it. */
    static void tamper(ServiceClient client, String text, String replacement) {
        client.getInterceptors().insert(new TransportInterceptor() {
            public void intercept(Connection connection, InterceptorChain chain, int position) {
                OutputMessage out = connection.getOutputMessage();
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                // Everything written is held in the buffer and reaches the real output only on
                // close, as one UTF-8 string with every occurrence of text replaced; if close
                // never comes, the wrapped message is neither written nor closed.
                connection.setOutputMessage(new OutputMessageWrapper(out) {
                    public void write(byte[] b, int off, int len) {
                        buffer.write(b, off, len);
                    }

                    public void write(int b) {
                        buffer.write(b);
                    }

                    public void write(byte[] b) {
                        buffer.write(b, 0, b.length);
                    }

                    public void close() throws IOException {
                        out.write(buffer.toString(StandardCharsets.UTF_8).replace(text, replacement).getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                });
            }

            public void load(org.garnetor.config.Configurable config) {
            }

            public void destroy() {
            }
        }, 3);
    }

    @Test
    void aSignedBodyAuthenticatesTheCertificatesUserAndAChangedOneIsRefused() throws Exception {
        publish("/signed", received -> {
            // Refuses the message unless at least one signature arrived and the first one signs
            // the body; Boolean.TRUE.equals also treats a null getSignBody as unsigned.
            if (received.getSignatures() == null || received.getSignatures().length == 0
                    || !Boolean.TRUE.equals(received.getSignatures()[0].getSignBody()))
                throw new WSSecurityException(null, "the body must be signed");
        });
        MessageSecurity security = new MessageSecurity();
        // These are the alias and key password of alice's entry in the store home() built, and the
        // endpoint's answer names alice as the caller.
        X509Token token = new X509Token("alice", "storepw");
        security.addToken(token);
        Signature signature = new Signature(token);
        signature.setSignBody();
        security.addSecurityElement(signature);
        ServiceClient client = client("/signed", security);
        assertEquals("hi from alice", ((Echo) client.createProxy(Echo.class)).echo("hi"));

        // The change hits the echo argument inside the signed body, so verification on the
        // endpoint fails and the proxy surfaces a SOAPFaultException.
        tamper(client, ">hi<", ">ho<");
        assertThrows(javax.xml.rpc.soap.SOAPFaultException.class, () -> ((Echo) client.createProxy(Echo.class)).echo("hi"));
    }

    /** Keeps a copy of each request the client sends. */
    static java.util.List<byte[]> record(ServiceClient client) {
        java.util.List<byte[]> requests = new java.util.ArrayList<>();
        client.getInterceptors().insert(new TransportInterceptor() {
            public void intercept(Connection connection, InterceptorChain chain, int position) {
                java.io.ByteArrayOutputStream copy = new java.io.ByteArrayOutputStream();
                // The slot is reserved when the request starts and filled on close, so
                // requests.get(0) holds the first request sent; a message that is never closed
                // leaves null in its slot.
                requests.add(null);
                int index = requests.size() - 1;
                connection.setOutputMessage(new OutputMessageWrapper(connection.getOutputMessage()) {
                    public void write(byte[] b, int off, int len) throws IOException {
                        copy.write(b, off, len);
                        super.write(b, off, len);
                    }

                    public void write(byte[] b) throws IOException {
                        // Routed through the three-argument write so that whole-array writes are
                        // copied too.
                        write(b, 0, b.length);
                    }

                    public void close() throws IOException {
                        requests.set(index, copy.toByteArray());
                        super.close();
                    }
                });
            }

            public void load(org.garnetor.config.Configurable config) {
            }

            public void destroy() {
            }
        }, 3);
        return requests;
    }

    @Test
    void aUsernameTokenAuthenticatesWithTheRightPasswordInTextAndDigestAndNotWithAWrongOneOrAReplayedNonce() throws Exception {
        publish("/user", received -> {
        });
        // Both password forms run the same three steps, each with a fresh client: a good call, a
        // raw replay of it, and a call with the wrong password.
        for (PasswordOption option : new PasswordOption[] {PasswordOption.TEXT, PasswordOption.DIGEST}) {
            MessageSecurity security = new MessageSecurity();
            security.addToken(new UsernameToken("alice", "secret", option));
            ServiceClient client = client("/user", security);
            java.util.List<byte[]> sent = record(client);
            assertEquals("hi from alice", ((Echo) client.createProxy(Echo.class)).echo("hi"));

            // the same request again: its nonce was used
            assertEquals(500, post("/user", sent.get(0)));

            MessageSecurity wrong = new MessageSecurity();
            wrong.addToken(new UsernameToken("alice", "guess", option));
            assertThrows(javax.xml.rpc.soap.SOAPFaultException.class,
                    () -> ((Echo) client("/user", wrong).createProxy(Echo.class)).echo("hi"));
        }
    }

    @Test
    void aUsernameTokenOfAnotherSenderWithMillisecondsInCreatedOrAPasswordWithoutTypeAuthenticates() throws Exception {
        publish("/sender", received -> {
        });
        for (PasswordOption option : new PasswordOption[] {PasswordOption.TEXT, PasswordOption.DIGEST}) {
            MessageSecurity security = new MessageSecurity();
            security.addToken(new UsernameToken("alice", "secret", option));
            ServiceClient client = client("/sender", security);
            java.util.List<byte[]> sent = record(client);
            assertEquals("hi from alice", ((Echo) client.createProxy(Echo.class)).echo("hi"));
            // the same token as another sender writes it: its own nonce, Created with milliseconds, Type left out for text
            byte[] nonce = new byte[16];
            // A fresh 16-byte nonce makes the rewritten request new to the endpoint, so it is not
            // refused as a replay of the one just sent.
            new java.security.SecureRandom().nextBytes(nonce);
            // The Nonce regex matches only an opening tag, because [^/>]* stops at the slash of a
            // closing tag, and it replaces the text after that tag. The Created regex adds
            // milliseconds, so a value ending in 05Z becomes 05.123Z.
            String request = new String(sent.get(0), StandardCharsets.UTF_8)
                    .replaceAll("(<[^/>]*Nonce[^>]*>)[^<]*", "$1" + java.util.Base64.getEncoder().encodeToString(nonce))
                    .replaceAll("(Created[^>]*>[^<]*)Z<", "$1.123Z<");
            if (option == PasswordOption.TEXT) {
                // Drops the Type attribute from the Password element, so the text password is sent
                // without its type.
                request = request.replaceAll("(Password[^>]*) Type=\"[^\"]*\"", "$1");
            } else {
                // The digest must be recomputed because nonce and Created changed. It is the
                // Base64 of SHA-1 over the raw nonce bytes, then Created (now with .123) followed
                // by the password, both in UTF-8.
                java.util.regex.Matcher created = java.util.regex.Pattern.compile("Created[^>]*>([^<]*)<").matcher(request);
                created.find();
                java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
                sha1.update(nonce);
                sha1.update((created.group(1) + "secret").getBytes(StandardCharsets.UTF_8));
                // Base64 output holds no $ or backslash, so it goes through replaceAll's
                // replacement string unchanged.
                request = request.replaceAll("(<[^/>]*Password[^>]*>)[^<]*", "$1" + java.util.Base64.getEncoder().encodeToString(sha1.digest()));
            }
            // The rewritten request is sent raw, and its text serves as the failure message.
            assertEquals(200, post("/sender", request.getBytes(StandardCharsets.UTF_8)), request);
        }
    }

    /**
     * Sends the bytes as a SOAP POST and returns only the status; the body is not read.
     */
    static int post(String path, byte[] request) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.getOutputStream().write(request);
        return c.getResponseCode();
    }

    @Test
    void aMessageWhoseTimestampExpiredIsRefused() throws Exception {
        publish("/stamped", received -> {
        });
        // the Timestamp goes into the Security header of a signed message
        MessageSecurity security = new MessageSecurity();
        X509Token token = new X509Token("alice", "storepw");
        security.addToken(token);
        Signature signature = new Signature(token);
        signature.setSignBody();
        security.addSecurityElement(signature);
        security.setCreateTimestampHeader();
        // The 3500 ms wait below has to exceed this expiration for the replay to be refused.
        security.setTimestampHeaderExpiration(3000);
        ServiceClient client = client("/stamped", security);
        java.util.List<byte[]> sent = record(client);
        assertEquals("hi from alice", ((Echo) client.createProxy(Echo.class)).echo("hi"));
        assertTrue(new String(sent.get(0), StandardCharsets.UTF_8).contains("Expires>"));
        // Right away the same bytes are accepted; after the wait past the expiration they get
        // status 500.
        assertEquals(200, post("/stamped", sent.get(0)));
        Thread.sleep(3500);
        assertEquals(500, post("/stamped", sent.get(0)));
    }

    /**
     * Used as the validator on both sides, so the endpoint rejects a plain request and the client
     * rejects a plain response; null and empty encrypted data are both refused.
     */
    static void mustBeEncrypted(MessageConf received) {
        if (received.getEncryptedData() == null || received.getEncryptedData().length == 0)
            throw new WSSecurityException(null, "the body must be encrypted");
    }

    @Test
    void theBodyIsEncryptedForTheServicesCertificateAndTheResponseForTheClients() throws Exception {
        // the service decrypts with its key and encrypts its responses for alice
        Registry.publish("/encrypted", new EchoImpl());
        ServiceEndpoint endpoint = Registry.getServiceEndpoint("/encrypted");
        endpoint.getInterceptors().insert(new WSSecurityInterceptor(), 3);
        MessageSecurity service = new MessageSecurity();
        // The external token gives the service its own key, with password, to decrypt requests,
        // while the response is encrypted for alice's certificate, named without a password.
        service.addExternalToken(new X509Token("server", "storepw"));
        EncryptedData response = new EncryptedData(new X509Token("alice"));
        response.setEncryptBody();
        service.addSecurityElement(response);
        service.setValidator(WSSecurityTest::mustBeEncrypted);
        service.setContextSecurity(endpoint);

        MessageSecurity security = new MessageSecurity();
        security.addExternalToken(new X509Token("alice", "storepw"));
        EncryptedData request = new EncryptedData(new X509Token("server"));
        request.setEncryptBody();
        security.addSecurityElement(request);
        security.setValidator(WSSecurityTest::mustBeEncrypted);
        ServiceClient client = client("/encrypted", security);
        java.util.List<byte[]> sent = record(client);
        // Encryption names no caller, so EchoImpl answers "from nobody".
        assertEquals("secret text from nobody", ((Echo) client.createProxy(Echo.class)).echo("secret text"));
        String wire = new String(sent.get(0), StandardCharsets.UTF_8);
        assertTrue(wire.contains("EncryptedData") && !wire.contains("secret text"), wire);
        // a key whose reference list names the key itself is refused with a SOAP fault
        String looped = wire.replaceFirst("(<[^>]*EncryptedKey [^>]*)>", "$1 Id=\"key-1\">").replaceFirst("DataReference URI=\"[^\"]*\"", "DataReference URI=\"#key-1\"");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(base + "/encrypted").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.getOutputStream().write(looped.getBytes(StandardCharsets.UTF_8));
        assertEquals(500, c.getResponseCode());
        // The refusal must come back as an Envelope in the error body, not as a bare status.
        assertTrue(c.getErrorStream() != null && new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("Envelope"));
    }

    @Test
    void aSignatureAlsoCoversItsTokenThroughTheSecurityTokenReferenceTransform() throws Exception {
        publish("/str", received -> {
        });
        MessageSecurity security = new MessageSecurity();
        X509Token token = new X509Token("alice", "storepw");
        security.addToken(token);
        Signature signature = new Signature(token);
        signature.setSignBody();
        // The SecurityTokenReference gets the Id STR-1. The extra reference to #STR-1 with the STR
        // transform makes the signature cover the token as well as the body.
        signature.setSecurityTokenReferenceId("STR-1");
        org.ixretia.wasp.security.ws.UriReference r = new org.ixretia.wasp.security.ws.UriReference("#STR-1");
        r.addTransform(org.ixretia.wasp.security.ws.STRTransform.TRANSFORM_STR_C14N_EX);
        signature.addReference(r);
        security.addSecurityElement(signature);
        ServiceClient client = client("/str", security);
        java.util.List<byte[]> sent = record(client);
        assertEquals("hi from alice", ((Echo) client.createProxy(Echo.class)).echo("hi"));
        // The check looks for the text #STR-Transform in the recorded request.
        assertTrue(new String(sent.get(0), StandardCharsets.UTF_8).contains("#STR-Transform"));
    }
}
