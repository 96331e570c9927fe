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
    private com.ixretia.wasp.mtom.registry.OutputMtomAttachmentRegistry outputMtomAttachmentRegistry;
    private org.ixretia.wasp.soap.util.LazyFillingTokenizer lazyFillingTokenizer;
    private boolean autoClose;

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

    /** Whether release() may free the message once its streams are read; the stand-in message is read in full when made. */
    public void setAutoClose(boolean autoClose, AutoCloseListener listener) {
        this.autoClose = autoClose;
    }

    /** Keeps the input for reading after the reply has started: the stand-in message is held in memory already. */
    public void cache() {
    }

    /** The reply's body is complete: its MTOM attachments become parts and the message is saved as it now stands. */
    public void startProcessing() throws SOAPException {
        if (outputMtomAttachmentRegistry != null) outputMtomAttachmentRegistry.addTo(this);
        saveChanges();
    }

    public void setOutputMtomAttachmentRegistry(com.ixretia.wasp.mtom.registry.OutputMtomAttachmentRegistry registry) {
        outputMtomAttachmentRegistry = registry;
    }

    public void setLazyFillingTokenizer(org.ixretia.wasp.soap.util.LazyFillingTokenizer tokenizer) {
        lazyFillingTokenizer = tokenizer;
    }

    /** Declares the schema namespaces on the envelope (prefixes ns0, ns1, ...), those declared already aside. */
    public void writeNamespaces(org.garnetor.wasp.wsdl.SOAPMethodInfo methodInfo, java.util.Set namespaces, boolean addReturnParamNs)
            throws SOAPException {
        javax.xml.soap.SOAPEnvelope envelope = getSOAPPart().getEnvelope();
        int n = 0;
        for (java.util.Iterator i = namespaces.iterator(); i.hasNext();) {
            String namespace = (String) i.next();
            if (namespace == null || namespace.length() == 0 || envelope.lookupPrefix(namespace) != null) continue;
            while (envelope.getNamespaceURI("ns" + n) != null) n++;
            envelope.addNamespaceDeclaration("ns" + n, namespace);
        }
    }
}
