// Stand-in for the engine's factory of message sources: reads a SOAP request (text/xml, application/soap+xml or
// multipart/related) from the transport's input message into a message of the engine.
package org.ixretia.wasp.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;

import org.garnetor.transport.InputMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.UnsupportedMediaTypeException;
import com.garnetor.soap.VersionMismatchException;

public class MessageSourceFactory {

    public static MessageSourceFactory newInstance() {
        return new MessageSourceFactory();
    }

    public MessageSource getMessageSource(InputMessage input, SOAPMessageContext messageContext)
        throws IOException, SOAPException, UnsupportedMediaTypeException, UnsupportedMessageTypeException,
        VersionMismatchException, RootNotEnvelopeException {
        String contentType = input.getContentType() == null ? "" : input.getContentType().toLowerCase();
        String multipartType = input.getMultipartType();
        if (multipartType != null && !"multipart/related".equalsIgnoreCase(multipartType)) {
            throw new UnsupportedMessageTypeException(multipartType);
        }
        String protocol;
        if (contentType.startsWith("application/soap+xml") || contentType.contains("type=\"application/soap+xml\"")) {
            protocol = "soap12";
        } else if (contentType.startsWith("text/xml") || multipartType != null) {
            protocol = "soap11";
        } else {
            throw new UnsupportedMediaTypeException("Unsupported content type " + contentType);
        }
        MimeHeaders headers = new MimeHeaders();
        for (Iterator i = input.getHeaderNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            headers.addHeader(name, input.getStringHeader(name));
        }
        byte[] content = input.readAllBytes();
        if (!"soap11".equals(protocol)) {
            return new Source(protocol, headers, content);
        }
        WaspInternalSOAPMessage message = new WaspInternalSOAPMessage(headers, new ByteArrayInputStream(content));
        Document document = message.getSOAPPart();
        Element root = document.getDocumentElement();
        if (root == null || !"Envelope".equals(root.getLocalName())) {
            throw new RootNotEnvelopeException(root == null ? "no root element" : root.getTagName());
        }
        if (!SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(root.getNamespaceURI())) {
            throw new VersionMismatchException(root.getNamespaceURI());
        }
        Source source = new Source(protocol, headers, content);
        source.message = message;
        return source;
    }

    /** A message read from the transport; the SOAP 1.1 message when it is one. */
    static class Source implements MessageSource {
        private final String protocol;
        final MimeHeaders headers;
        final byte[] content;
        WaspInternalSOAPMessage message;

        Source(String protocol, MimeHeaders headers, byte[] content) {
            this.protocol = protocol;
            this.headers = headers;
            this.content = content;
        }

        public String getXMLProtocol() {
            return protocol;
        }
    }
}
