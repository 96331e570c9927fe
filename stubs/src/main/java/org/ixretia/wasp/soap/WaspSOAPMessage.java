// Stand-in for the engine's SOAP message class: a SAAJ SOAP 1.1 message that also carries its
// SOAPAction, which goes out as the SOAPAction HTTP header.
package org.ixretia.wasp.soap;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import com.sun.xml.messaging.saaj.soap.ver1_1.Message1_1Impl;

public class WaspSOAPMessage extends Message1_1Impl {
    private String attachmentType;

    public WaspSOAPMessage() {
    }

    public WaspSOAPMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        super(headers, in);
    }

    /** The factory of messages of this one's protocol. */
    public MessageFactory getMessageFactory() {
        return new WaspMessageFactory();
    }

    /** The XML protocol of the message: the plain engine's messages are SOAP 1.1. */
    public String getXMLProtocol() {
        return "soap11";
    }

    /** A copy of the message (written out and read again, with its MIME headers). */
    public Object clone() {
        try {
            saveChanges();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            writeTo(out);
            MimeHeaders headers = new MimeHeaders();
            for (java.util.Iterator i = getMimeHeaders().getAllHeaders(); i.hasNext();) {
                javax.xml.soap.MimeHeader h = (javax.xml.soap.MimeHeader) i.next();
                headers.addHeader(h.getName(), h.getValue());
            }
            return new WaspInternalSOAPMessage(headers, new java.io.ByteArrayInputStream(out.toByteArray()));
        } catch (IOException | SOAPException e) {
            throw new IllegalStateException("Cannot copy the message", e);
        }
    }

    /** The type of the message's attachment package ("multipart/related"), or null. */
    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    /** Frees what the message holds: its attachments. */
    public void release() {
        removeAllAttachments();
    }

    public String getSOAPAction() {
        String[] action = getMimeHeaders().getHeader("SOAPAction");
        if (action == null || action.length == 0) {
            return null;
        }
        String value = action[0];
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    public void setSOAPAction(String soapAction) {
        getMimeHeaders().setHeader("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
    }
}
