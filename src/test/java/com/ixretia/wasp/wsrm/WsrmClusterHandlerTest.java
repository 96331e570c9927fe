/*
 * Tests the WS-RM handling of a server named "main" whose store also holds a sequence of a node
 * named "other". start first writes the input sequence urn:other-seq as instance "other", then
 * shuts that setup down and starts the server as "main" with lb.xml. The first test expects
 * other-node messages to be answered with 202 and left unstored. It expects this node's messages
 * to get 200, a sticky cookie naming main and an acknowledgement, and to be stored. The second
 * test registers SequenceHeader on the client chain and checks that the cookie is kept on the
 * client sequence and then sent by a new client.
 */
package com.ixretia.wasp.wsrm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetor.wasp.server.PingInterface;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.wasp.core.ServerStart;
import com.ixretia.wasp.persistentstore.PersistentStoreModule;
import com.ixretia.wasp.persistentstore.StoredItems;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.SequenceProviderData;
import org.ixretia.wasp.wsrm.store.DestinationMessageStore;
import org.ixretia.wasp.webservice.ServiceClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The WS-RM cluster handler of a server named "main" sharing its store with a node named "other". */
class WsrmClusterHandlerTest {
    @TempDir
    static Path home;
    static String ping;

    /** A client handler that puts the WS-RM Sequence header of urn:client-seq on each request. */
    public static class SequenceHeader extends GenericHandler {
        /**
         * The counter is shared by every client and incremented before use, so the first request
         * carries message number 1.
         */
        static int number;

        public QName[] getHeaders() {
            return new QName[0];
        }

        public boolean handleRequest(MessageContext context) {
            try {
                SOAPMessage m = ((SOAPMessageContext) context).getMessage();
                // A new Sequence header is built for every outgoing request, always for
                // urn:client-seq.
                SOAPElement s = m.getSOAPHeader().addChildElement("Sequence", "rm", "http://schemas.xmlsoap.org/ws/2005/02/rm");
                s.addChildElement("Identifier", "rm", "http://schemas.xmlsoap.org/ws/2005/02/rm").addTextNode("urn:client-seq");
                s.addChildElement("MessageNumber", "rm", "http://schemas.xmlsoap.org/ws/2005/02/rm").addTextNode(String.valueOf(++number));
                // saveChanges makes the added header part of the message that is sent.
                m.saveChanges();
                return true;
            } catch (Exception e) {
                // handleRequest cannot throw checked exceptions, so they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(home.resolve("conf"));
        // lb.xml is copied as well as the two files the other server tests use.
        for (String f : new String[] {"server.xml", "database.xml", "lb.xml"}) Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f));
        System.setProperty("wasp.location", home.toString());
        // the other node holds the input sequence urn:other-seq
        System.setProperty("wasp.instance.name", "other");
        // A bare Wasp with the store module is enough to write the row; no server is started for
        // "other".
        Wasp.init();
        new PersistentStoreModule().load(null);
        ((PersistentSequenceStore) Context.getInstance(PersistentSequenceStore.class)).insertSequence(StoredItems.sequence("urn:other-seq", false, "/PingService/"));
        // Persistence, the module and Wasp are shut down so that the server below starts fresh
        // while the row stays in the database.
        PersistenceManager.getInstance().close();
        new PersistentStoreModule().destroy();
        Wasp.destroy();
        System.setProperty("wasp.instance.name", "main");
        ServerStart.start("http://localhost:0");
        // The real address is asked of Wasp, because the server was started on port 0.
        ping = Wasp.getAbsolutePath("http", "/PingService/");
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
        PersistenceManager.getInstance().close();
        System.clearProperty("wasp.instance.name");
    }

    /**
     * getResponseCode sends the request; the connection is returned so the caller can read its
     * status, headers and body.
     */
    static HttpURLConnection send(String id, int number) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ping).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write(("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rm=\"http://schemas.xmlsoap.org/ws/2005/02/rm\">"
                + "<e:Header><rm:Sequence><rm:Identifier>" + id + "</rm:Identifier><rm:MessageNumber>" + number + "</rm:MessageNumber></rm:Sequence></e:Header>"
                + "<e:Body><m:isAlive xmlns:m=\"urn:com.garnetor.wasp.server.PingInterface\"/></e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8));
        c.getResponseCode();
        return c;
    }

    @Test
    void aSequenceOfTheOtherNodeIsDroppedAndOneOfThisNodeProcessed() throws Exception {
        DestinationMessageStore store = (DestinationMessageStore) Context.getInstance(DestinationMessageStore.class.getName());
        HttpURLConnection dropped = send("urn:other-seq", 1);
        // A message of a sequence owned by the other node is answered with 202.
        assertEquals(202, dropped.getResponseCode());
        // select throws because the message was not stored here.
        assertThrows(Exception.class, () -> store.select("urn:other-seq", 1, getClass().getClassLoader()));

        for (int i = 1; i <= 2; i++) {
            HttpURLConnection served = send("urn:main-seq", i);
            assertEquals(200, served.getResponseCode());
            // String.valueOf turns a missing header into "null", which fails the check and shows
            // the value.
            assertTrue(String.valueOf(served.getHeaderField("Set-Cookie")).startsWith("sticky-cookie=main;"), served.getHeaderField("Set-Cookie"));
            String reply = new String(served.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The reply carries an acknowledgement, and ">true<" is the isAlive result.
            assertTrue(reply.contains("SequenceAcknowledgement") && reply.contains(">true<"), reply);
            // select succeeds only if the message was stored; a throw fails the test.
            store.select("urn:main-seq", i, getClass().getClassLoader());
        }
    }

    @Test
    void theClientKeepsTheCookieOnItsSequenceAndRestoresIt() throws Exception {
        HandlerRepository handlers = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
        WaspHandlerInfo header = WaspHandlerInfo.create(SequenceHeader.class);
        header.setDirection(WaspHandlerInfo.DIRECTION_OUT);
        // At position 0 and outbound only, the handler adds its header to every client request.
        handlers.getHandlerChain(HandlerRepository.CLIENT_CHAIN).registerHandler(header, 0);
        ServiceClient first = ServiceClient.create(ping, PingInterface.class);
        ISequenceRegistry registry = (ISequenceRegistry) Context.getInstance(ISequenceRegistry.class.getName());
        send("urn:warm-up", 1); // the server's WS-RM handler is the registry's provider from its first message on
        // The client sequence is created as output, with the "wsrm" provider, and bound to the
        // first client.
        registry.getAndCreateSequence("urn:client-seq", first, "wsrm", true);

        assertTrue(((PingInterface) first.createProxy(PingInterface.class)).isAlive());
        // The cookie from the reply is expected on the provider data of the client sequence.
        SequenceProviderData data = (SequenceProviderData) registry.getSequence("urn:client-seq", true).getProviderData();
        assertTrue(String.valueOf(data.getCookieValue()).contains("sticky-cookie=main"), data.getCookieValue());

        // a new client of the sequence sends the cookie kept on it
        data.setCookieValue("node=kept");
        ServiceClient second = ServiceClient.create(ping, PingInterface.class);
        assertTrue(((PingInterface) second.createProxy(PingInterface.class)).isAlive());
        // The second client is expected to put the kept cookie into its context under
        // clientContextCookiesKey.
        assertTrue(String.valueOf(second.getContextData().get("clientContextCookiesKey")).contains("node=kept"), second.getContextData().toString());
    }
}
