// Stand-in for the engine's SOAP message class: a SAAJ message of SOAP 1.1 ("soap11") or SOAP 1.2 ("soap12") that also
// carries its SOAPAction, which goes out as the SOAPAction HTTP header. A message read from a stream is of the SOAP
// version of its content type (text/xml or application/soap+xml).
package org.ixretia.wasp.soap;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPPart;

import com.sun.xml.messaging.saaj.soap.MessageImpl;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPPart1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPPart1_2Impl;

public class WaspSOAPMessage extends MessageImpl {
    private String attachmentType;
    // no initializer: a message read from a stream gets it while MessageImpl's constructor reads (isCorrectSoapVersion)
    private String protocol;

    /** An empty SOAP 1.1 message. */
    public WaspSOAPMessage() {
        this("soap11");
    }

    /** An empty message of the protocol, "soap11" or "soap12". */
    public WaspSOAPMessage(String protocol) {
        this.protocol = protocol;
        headers.setHeader("Accept", getExpectedAcceptHeader());
    }

    public WaspSOAPMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        super(headers, in);
    }

    private boolean soap12() {
        return "soap12".equals(protocol);
    }

    public SOAPPart getSOAPPart() {
        if (soapPartImpl == null) soapPartImpl = soap12() ? new SOAPPart1_2Impl(this) : new SOAPPart1_1Impl(this);
        return soapPartImpl;
    }

    protected boolean isCorrectSoapVersion(int contentTypeId) {
        if (protocol == null) protocol = (contentTypeId & SOAP1_2_FLAG) != 0 ? "soap12" : "soap11";
        return (contentTypeId & (soap12() ? SOAP1_2_FLAG : SOAP1_1_FLAG)) != 0;
    }

    protected String getExpectedContentType() {
        return soap12() ? "application/soap+xml" : "text/xml";
    }

    protected String getExpectedAcceptHeader() {
        return (soap12() ? "application/soap+xml" : "text/xml") + ", text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";
    }

    /** The factory of messages of this one's protocol. */
    public MessageFactory getMessageFactory() {
        return new WaspMessageFactory(getXMLProtocol());
    }

    /** The XML protocol of the message: "soap11" or "soap12". */
    public String getXMLProtocol() {
        return soap12() ? "soap12" : "soap11";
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
