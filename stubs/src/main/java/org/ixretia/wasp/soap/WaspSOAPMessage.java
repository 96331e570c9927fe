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
