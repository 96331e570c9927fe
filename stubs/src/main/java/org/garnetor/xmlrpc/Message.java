// Stand-in for the server core's XML-RPC message as header processors see it: the SOAP headers of a SAAJ
// message, read as Tokenizers and added from them.
package org.garnetor.xmlrpc;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.garnetor.xml.Tokenizer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Message {
    private final SOAPMessage message;

    public Message(SOAPMessage message) {
        this.message = message;
    }

    public SOAPMessage getSOAPMessage() {
        return message;
    }

    /** The header element of the name, or null when the message has none. */
    public Tokenizer getHeader(QName name) throws MultipleHeadersException {
        Element found = null;
        try {
            SOAPHeader header = message.getSOAPHeader();
            for (Node n = header == null ? null : header.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.getLocalPart().equals(n.getLocalName())
                        && name.getNamespaceURI().equals(n.getNamespaceURI() == null ? "" : n.getNamespaceURI())) {
                    if (found != null) throw new MultipleHeadersException("More than one header " + name);
                    found = (Element) n;
                }
            }
        } catch (SOAPException e) {
            return null;
        }
        return found == null ? null : new Tokenizer(found);
    }

    /** Sending a message of its own is not part of header processing here: a header processor's message goes with its call. */
    public void send() throws java.io.IOException {
        throw new java.io.IOException("The message has no destination of its own; it is sent with its call");
    }

    /** Adds the element of the tokenizer as a SOAP header. */
    public void addHeader(Tokenizer header) throws MessageProcessingException {
        try {
            SOAPHeader h = message.getSOAPHeader() != null ? message.getSOAPHeader() : message.getSOAPPart().getEnvelope().addHeader();
            h.appendChild(h.getOwnerDocument().importNode(header.getElement(), true));
            message.saveChanges();
        } catch (SOAPException e) {
            throw new MessageProcessingException("Cannot add the header", e);
        }
    }

    /** The namespace of the envelope for the prefix "soap-env", else null. */
    public String getNamespace(String prefix, int version) {
        return "soap-env".equals(prefix) ? SOAPConstants.URI_NS_SOAP_ENVELOPE : null;
    }

    public QName getAttrQNameMustUnderstand() {
        return new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "mustUnderstand");
    }
}
