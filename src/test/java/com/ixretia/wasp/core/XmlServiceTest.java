/*
 * Publishes three XML services on a server started on a free port: a request/response JAXM
 * listener, a one-way listener and an XMLService. The tests call them either through SAAJ's
 * SOAPConnection or with raw HTTP posts that check status codes and bodies. The one-way listener
 * hands what it receives to the shared queue received, which the test polls with a timeout. The
 * expected statuses are 200 with a reply, 202 when the service makes none, and 415 or 500 with a
 * fault for requests that can't be read.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Message;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.XMLService;
import org.w3c.dom.Element;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** XML services (JAXM listeners, XMLService) served through the engine's XML adaptor (XMLAdaptorImpl). */
class XmlServiceTest {
    static String base;
    /**
     * Holds at most four texts; add throws IllegalStateException once it is full, and one test
     * puts a single text in.
     */
    static final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);

    static class Echo implements ReqRespListener {
        /**
         * Echoes the trimmed body text inside echoResponse. A body containing "fail" throws
         * instead, so "fail 7" becomes the fault string "no order fail 7".
         */
        public SOAPMessage onMessage(SOAPMessage request) {
            try {
                String text = request.getSOAPBody().getTextContent();
                if (text.contains("fail")) throw new IllegalStateException("no order " + text.trim());
                SOAPMessage reply = MessageFactory.newInstance().createMessage();
                reply.getSOAPBody().addChildElement("echoResponse", "m", "urn:echo").addTextNode(text.trim());
                return reply;
            } catch (javax.xml.soap.SOAPException e) {
                // SOAPException is checked and onMessage can't declare it, so it is wrapped in an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    static class Sink implements OnewayListener {
        public void onMessage(SOAPMessage message) {
            try {
                // Trimmed body text, so the envelope posted in the test yields "lunch".
                received.add(message.getSOAPBody().getTextContent().trim());
            } catch (javax.xml.soap.SOAPException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Answers the text of the body's element in capitals; a request with a header gets no reply. */
    static class Upper implements XMLService {
        public void process(Message message) throws Exception {
            // The text is read before the header check; returning without initOutput leaves no
            // reply, which the raw post sees as 202.
            String text = message.getBody().getElement().getTextContent();
            if (message.getHeaderCount() > 0) return;
            // initOutput comes before createBody; the reply is a u:upper element in urn:upper
            // built from a fresh DOM document, so "tea" is answered with TEA.
            message.initOutput();
            Element reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElementNS("urn:upper", "u:upper");
            reply.setTextContent(text.toUpperCase());
            message.createBody(new Tokenizer(reply));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Http.home();
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/echo", new Echo());
        Registry.publish("/sink", new Sink());
        Registry.publish("/upper", new Upper());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    /**
     * saveChanges brings the message up to date after the body was changed and before it is sent.
     */
    static SOAPMessage request(String text) throws Exception {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        message.getSOAPBody().addChildElement("echo", "m", "urn:echo").addTextNode(text);
        message.saveChanges();
        return message;
    }

    /**
     * Returns the status code and body as strings. From 400 on it reads the error stream, and a
     * null stream gives an empty body; the body is always sent as UTF-8, whatever contentType
     * says.
     */
    static String[] post(String path, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] {String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    @Test
    void listenersAnswerAndReceive() throws Exception {
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        SOAPMessage reply = connection.call(request("hello"), base + "/echo");
        assertEquals("hello", reply.getSOAPBody().getElementsByTagNameNS("urn:echo", "echoResponse").item(0).getTextContent());

        String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><m:note xmlns:m=\"urn:n\">"
            + "lunch</m:note></s:Body></s:Envelope>";
        // The raw post to the one-way listener expects 202; poll waits up to five seconds and
        // returns null if nothing came, failing instead of hanging.
        assertEquals("202", post("/sink", "text/xml; charset=utf-8", envelope)[0]);
        assertEquals("lunch", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void xmlServiceMakesTheReplyOrNone() throws Exception {
        // The body is shared by both posts; the second puts a Header before it, so Upper returns
        // early and the status is 202.
        String body = "<s:Body><m:echo xmlns:m=\"urn:echo\">tea</m:echo></s:Body></s:Envelope>";
        String[] reply = post("/upper", "text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" + body);
        assertEquals("200", reply[0]);
        assertTrue(reply[1].contains(">TEA</u:upper>"), reply[1]);
        assertEquals("202", post("/upper", "text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
            + "<h:note xmlns:h=\"urn:h\"/></s:Header>" + body)[0]);
    }

    @Test
    void serviceExceptionReachesTheClientAsFault() throws Exception {
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        SOAPMessage reply = connection.call(request("fail 7"), base + "/echo");
        assertTrue(reply.getSOAPBody().hasFault());
        assertEquals("no order fail 7", reply.getSOAPBody().getFault().getFaultString());
    }

    @Test
    void unreadableRequestsGetFaultsWithTheirStatus() throws Exception {
        // Non-XML content is answered with 415 and a well-formed document that is no envelope with
        // 500, both carrying a Fault.
        String[] plain = post("/echo", "text/plain", "hello");
        assertEquals("415", plain[0]);
        assertTrue(plain[1].contains("Fault"), plain[1]);
        String[] notEnvelope = post("/echo", "text/xml", "<hello/>");
        assertEquals("500", notEnvelope[0]);
        assertTrue(notEnvelope[1].contains("Fault"), notEnvelope[1]);
    }
}
