/*
 * Publishes a service whose methods take and return MtomMessageAttachment and checks three routes
 * for binary content. A client proxy round-trips bytes inline; a hand-built SAAJ message sends the
 * content as an attachment referenced by xop:Include, and the reply must come back the same way;
 * the same message without its attachment is refused. A raw SOAP body with inline base64 must take
 * its content type from the xmlmime attribute. The server is started once in start and stopped in
 * stop.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.MtomMessageAttachment;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Binary content (MtomMessageAttachment) over SOAP: inline base64, or XOP attachments when the request uses them. */
class MtomTest {
    static String base;

    /**
     * Named like java.nio.file.Files, which is not imported here; the urn: namespace of the
     * hand-built messages is derived from this interface's class name.
     */
    public interface Files {
        MtomMessageAttachment append(MtomMessageAttachment file, String text) throws IOException;

        String contentType(MtomMessageAttachment file);
    }

    public static class FilesImpl implements Files {
        /**
         * Reads all of the attachment, appends the text in UTF-8 and returns a new attachment with
         * the same content type; bytes {0, -1} plus "!" give [0, -1, 33].
         */
        public MtomMessageAttachment append(MtomMessageAttachment file, String text) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            file.getInputStream().transferTo(data);
            data.write(text.getBytes(StandardCharsets.UTF_8));
            return new MtomMessageAttachment(new ByteArrayInputStream(data.toByteArray()), file.getContentType());
        }

        public String contentType(MtomMessageAttachment file) {
            return file.getContentType();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Http.home();
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/files", new FilesImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void binaryContentTravelsInlineOrAsXopAttachment() throws Exception {
        Files files = (Files) Registry.lookup(base + "/files", Files.class);
        // Through the proxy the content travels inline; the three bytes must come back in order.
        MtomMessageAttachment inline = files.append(new MtomMessageAttachment(new ByteArrayInputStream(new byte[] {0, -1}), "application/octet-stream"), "!");
        assertEquals("[0, -1, 33]", java.util.Arrays.toString(inline.getInputStream().readAllBytes()));

        SOAPMessage request = MessageFactory.newInstance().createMessage();
        String ns = "urn:" + Files.class.getName();
        SOAPElement call = request.getSOAPBody().addChildElement("append", "m", ns);
        // The href cid:data@test refers to the attachment whose Content-ID is <data@test>, without
        // the angle brackets.
        call.addChildElement("file", "m", ns).addChildElement("Include", "xop", "http://www.w3.org/2004/08/xop/include").setAttribute("href", "cid:data@test");
        call.addChildElement("text", "m", ns).addTextNode(" world");
        AttachmentPart part = request.createAttachmentPart();
        // A PNG type on text content checks that the given type is kept and sent back.
        part.setRawContent(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), "image/png");
        part.setContentId("<data@test>");
        request.addAttachmentPart(part);
        // saveChanges makes SAAJ compute the multipart Content-Type with its boundary, which the
        // next request header copies.
        request.saveChanges();

        HttpURLConnection c = (HttpURLConnection) new URL(base + "/files").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", request.getMimeHeaders().getHeader("Content-Type")[0]);
        request.writeTo(c.getOutputStream());
        assertEquals(200, c.getResponseCode());
        MimeHeaders headers = new MimeHeaders();
        // The reply is parsed by SAAJ with the response's own Content-Type, including its
        // boundary.
        headers.addHeader("Content-Type", c.getContentType());
        assertTrue(c.getContentType().startsWith("multipart/related"), c.getContentType());
        SOAPMessage reply = MessageFactory.newInstance().createMessage(headers, c.getInputStream());
        AttachmentPart result = reply.getAttachments().next();
        String href = reply.getSOAPBody().getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include").item(0)
                .getAttributes().getNamedItem("href").getNodeValue();
        // The reply's Include href must name the returned attachment, whose Content-ID is compared
        // without angle brackets.
        assertEquals(href, "cid:" + result.getContentId().replaceAll("[<>]", ""));
        // The service appended " world" to the attached "hello", and the result kept the original
        // image/png type.
        assertEquals("hello world", new String(result.getRawContentBytes(), StandardCharsets.UTF_8));
        assertEquals("image/png", result.getContentType());

        // an xop:Include in a message without attachments is refused
        request.removeAllAttachments();
        // saveChanges again so the message no longer describes a multipart body; the request is
        // sent as plain text/xml.
        request.saveChanges();
        c = (HttpURLConnection) new URL(base + "/files").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        request.writeTo(c.getOutputStream());
        assertEquals(500, c.getResponseCode());
        // The refusal is a 500 whose fault names the missing MTOM attachment registry.
        assertTrue(new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("No MTOM attachment registry"));

        // inline base64 takes its content type from the xmlmime attribute (wasp/conf <xmlmime>)
        c = (HttpURLConnection) new URL(base + "/files").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.getOutputStream().write(("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><m:contentType xmlns:m='" + ns
                + "'><m:file xmlns:x='http://www.w3.org/2005/05/xmlmime' x:contentType='text/plain'>aGk=</m:file></m:contentType></s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8));
        // The contentType operation's reply must carry the text/plain taken from the xmlmime
        // attribute.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains(">text/plain</"));
    }
}
