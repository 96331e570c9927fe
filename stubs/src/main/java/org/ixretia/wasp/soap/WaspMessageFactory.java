// Stand-in for the engine's SOAP message factory: SAAJ's message factory making WaspSOAPMessages of its protocol,
// "soap11" (the default) or "soap12". Named in META-INF/services/javax.xml.soap.MessageFactory, so
// MessageFactory.newInstance() gives it; a message read from a stream is of its content type's SOAP version.
package org.ixretia.wasp.soap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;

import com.sun.xml.messaging.saaj.SOAPExceptionImpl;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl;

public class WaspMessageFactory extends SOAPMessageFactory1_1Impl {
    private final String protocol;

    public WaspMessageFactory() {
        this("soap11");
    }

    /** The factory of the protocol "soap11" or "soap12". */
    public WaspMessageFactory(String protocol) {
        this.protocol = protocol;
    }

    public SOAPMessage createMessage() throws SOAPException {
        return new WaspInternalSOAPMessage(protocol);
    }

    /**
     * The message that the source read: its XML part is the SOAP part, its other parts the attachments, its MIME
     * headers (SOAPAction...) the message's. The source is released: the message holds what it read.
     */
    public SOAPMessage createMessage(MessageSource source) throws SOAPException {
        WaspInternalSOAPMessage message = new WaspInternalSOAPMessage(protocol);
        try {
            for (Iterator i = source.getHeaderNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                if (!name.equalsIgnoreCase("Content-Type") && !name.equalsIgnoreCase("Content-Length"))
                    message.getMimeHeaders().addHeader(name, source.getMimeHeader(name));
            }
            Iterator parts = source.getParts();
            message.getSOAPPart().setContent(new StreamSource(((MessagePart) parts.next()).getInputStream()));
            while (parts.hasNext()) {
                MessagePart part = (MessagePart) parts.next();
                AttachmentPart attachment = message.createAttachmentPart();
                for (Iterator h = part.getHeaderNames().iterator(); h.hasNext();) {
                    String name = (String) h.next();
                    attachment.addMimeHeader(name, part.getMimeHeader(name));
                }
                attachment.setRawContent(part.getInputStream(), part.getContentType());
                message.addAttachmentPart(attachment);
            }
            message.attachmentsRead();
            return message;
        } catch (IOException e) {
            throw new SOAPException("Cannot read the message: " + e.getMessage(), e);
        } finally {
            source.release();
        }
    }

    public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPExceptionImpl {
        try {
            return new WaspSOAPMessage(headers, in);
        } catch (SOAPExceptionImpl e) {
            throw e;
        } catch (SOAPException e) {
            throw new SOAPExceptionImpl(e);
        }
    }
}
