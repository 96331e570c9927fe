/*
 * Publishes a Texts service whose method returns a MessageAttachment, then checks how a client
 * reaches reply attachments, both end to end and by using ClientAttachments and
 * GetClientAttachments directly on hand-built messages. The server starts once for the class in a
 * temporary home, and the /texts address is kept in url for the tests. Attachments are looked up
 * by a "cid:" content id, and GetClientAttachments also accepts a position.
 */
package com.ixretia.wasp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.core.ServerStart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.soap.AttachmentPart;

import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A reply's MIME attachments, read by the client through ClientAttachments when their data is asked for. */
class ClientAttachmentsTest {
    /**
     * Absolute address of the published /texts endpoint, set in start and used by the first test.
     */
    static String url;

    public interface Texts {
        MessageAttachment text(String content, String type) throws IOException;
    }

    /**
     * Server side: wraps the UTF-8 bytes of content as the attachment's data stream and sets the
     * given content type.
     */
    public static class TextsImpl implements Texts {
        public MessageAttachment text(String content, String type) throws IOException {
            MessageAttachment a = new MessageAttachment();
            a.setData(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            a.setContentType(type);
            return a;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = Files.createTempDirectory("wasp");
        Files.createDirectories(home.resolve("conf"));
        // Only server.xml and database.xml go into the temporary conf directory.
        for (String f : new String[] {"server.xml", "database.xml"}) Files.copy(Path.of("wasp/conf", f), home.resolve("conf").resolve(f));
        System.setProperty("wasp.location", home.toString());
        ServerStart.start("http://localhost:0");
        // Published after the start, so the endpoint exists before url is taken from it.
        Registry.publish("/texts", new TextsImpl());
        url = Wasp.getAbsolutePath("http", "/texts");
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void aReturnedAttachmentTravelsAsAMimePartAndIsReadOnDemand() throws Exception {
        MessageAttachment a = ((Texts) Registry.lookup(url, Texts.class)).text("hello", "text/plain");
        // The proxy hands back the ClientMessageAttachment subtype, not a plain MessageAttachment,
        // and the class name is the failure message.
        assertTrue(a instanceof ClientMessageAttachment, a.getClass().getName());
        assertEquals("text/plain", a.getContentType());
        assertEquals("hello", new String(a.getData().readAllBytes(), StandardCharsets.UTF_8));

        // Posts a hand-written SOAP envelope for Texts.text with arg0 "raw" and arg1 "text/x-raw",
        // to see the wire form that the proxy hides; the namespace is "urn:" plus the interface's
        // class name.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write(("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><m:text xmlns:m=\""
                + "urn:" + Texts.class.getName() + "\"><m:arg0>raw</m:arg0><m:arg1>text/x-raw</m:arg1></m:text></e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8));
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The reply must be multipart/related, and its body must point to the part with an href of
        // "cid:" form and carry a part with the requested content type and the data "raw".
        assertTrue(c.getContentType().startsWith("multipart/related"), c.getContentType());
        assertTrue(reply.contains("href=\"cid:") && reply.contains("Content-Type: text/x-raw") && reply.contains("raw"), reply);
    }

    @Test
    void aStreamClosedTwiceDoesNotReleaseTheMessageWhileAnotherIsOpen() throws Exception {
        // Builds a message with three text parts whose data and content id are "a", "b" and "c" in
        // turn.
        WaspSOAPMessage message = new WaspSOAPMessage();
        for (String id : new String[] {"a", "b", "c"}) {
            AttachmentPart part = message.createAttachmentPart(id, "text/plain");
            part.setContentId(id);
            message.addAttachmentPart(part);
        }
        ClientAttachments attachments = new ClientAttachments(message);
        InputStream a = attachments.newMessageAttachmentImpl("cid:a").getData();
        InputStream b = attachments.newMessageAttachmentImpl("cid:b").getData();
        // Closing a twice is the case under test: while b is still open, c must then be readable
        // from the same message, and so must b.
        a.close();
        a.close();
        assertEquals("c", new String(attachments.newMessageAttachmentImpl("cid:c").getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("b", new String(b.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void partsOfAGetReplyAreFoundByTheirPositionOrTheirContentId() throws Exception {
        WaspSOAPMessage message = new WaspSOAPMessage();
        for (String id : new String[] {"a", "b"}) {
            AttachmentPart part = message.createAttachmentPart(id, "text/plain");
            part.setContentId(id);
            message.addAttachmentPart(part);
        }
        GetClientAttachments attachments = new GetClientAttachments(message);
        // "0" picks the first part by position, while "cid:b" picks a part by content id.
        assertEquals("a", new String(attachments.newMessageAttachmentImpl("0").getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("b", new String(attachments.newMessageAttachmentImpl("cid:b").getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void anAttachmentTheMessageDoesNotHoldFailsWhenRead() throws Exception {
        // An empty message holds no part with this id; creating the attachment does not fail, only
        // getData does, with an IOException whose message says "was not found".
        MessageAttachment missing = new ClientAttachments(new WaspSOAPMessage()).newMessageAttachmentImpl("cid:none@wasp");
        IOException e = assertThrows(IOException.class, missing::getData);
        assertTrue(e.getMessage().contains("was not found"), e.getMessage());
    }
}
