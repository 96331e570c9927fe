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

    /** Reads the message; one that has attachments gets the registry of them. */
    /** An empty SOAP 1.1 message. */
    public WaspInternalSOAPMessage() {
    }

    public WaspInternalSOAPMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        super(headers, in);
        if (countAttachments() > 0) inputMtomAttachmentRegistry = new InputMtomAttachmentRegistry(this);
    }

    public InputMtomAttachmentRegistry getInputMtomAttachmentRegistry() {
        return inputMtomAttachmentRegistry;
    }
}
