// Stand-in for the engine's internal SOAP message: a WaspSOAPMessage that also holds the registry of the
// MTOM attachments it arrived with.
package org.ixretia.wasp.soap;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import com.ixretia.wasp.mtom.registry.InputMtomAttachmentRegistry;

public class WaspInternalSOAPMessage extends WaspSOAPMessage {
    private InputMtomAttachmentRegistry inputMtomAttachmentRegistry;

    /** An empty SOAP 1.1 message. */
    public WaspInternalSOAPMessage() {
    }

    /** An empty message of the protocol, "soap11" or "soap12". */
    public WaspInternalSOAPMessage(String protocol) {
        super(protocol);
    }

    /** Reads the message; one that has attachments gets the registry of them. */
    public WaspInternalSOAPMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        super(headers, in);
        attachmentsRead();
    }

    /** Called once the attachments the message arrived with are added: a message with attachments gets their registry. */
    void attachmentsRead() {
        if (countAttachments() > 0) inputMtomAttachmentRegistry = new InputMtomAttachmentRegistry(this);
    }

    /** True when the body holds a fault. */
    public boolean hasFault() throws SOAPException {
        return getSOAPBody().hasFault();
    }

    /** Gives the envelope, header and body the prefix (declared on the envelope); null keeps them. */
    public void setEnvelopePrefix(String prefix) throws SOAPException {
        if (prefix == null) return;
        javax.xml.soap.SOAPEnvelope envelope = getSOAPPart().getEnvelope();
        envelope.addNamespaceDeclaration(prefix, envelope.getNamespaceURI());
        envelope.setPrefix(prefix);
        if (envelope.getHeader() != null) envelope.getHeader().setPrefix(prefix);
        envelope.getBody().setPrefix(prefix);
    }

    public InputMtomAttachmentRegistry getInputMtomAttachmentRegistry() {
        return inputMtomAttachmentRegistry;
    }
}
