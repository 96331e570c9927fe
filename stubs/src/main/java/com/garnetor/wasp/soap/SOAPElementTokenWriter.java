// Stand-in for the engine's token writer of a SOAP message: elements entered are added as children of the current
// SAAJ element.
package com.garnetor.wasp.soap;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.garnetor.xml.TokenWriter;

public class SOAPElementTokenWriter implements TokenWriter {
    private SOAPElement current;

    public SOAPElementTokenWriter(SOAPElement parent) {
        current = parent;
    }

    /** The element written now (the parent before any enter). */
    public SOAPElement getElement() {
        return current;
    }

    public void enter(String namespace, String localName) throws java.io.IOException {
        try {
            current = current.addChildElement(localName, "", namespace == null ? "" : namespace);
        } catch (SOAPException e) {
            throw new java.io.IOException(e);
        }
    }

    public void writeAttribute(String namespace, String localName, String value) throws java.io.IOException {
        if (namespace == null || namespace.length() == 0) current.setAttribute(localName, value);
        else current.setAttributeNS(namespace, localName, value);
    }

    public void leave() {
        current = current.getParentElement();
    }

    public void writeContent(String text) throws java.io.IOException {
        try {
            current.addTextNode(text);
        } catch (SOAPException e) {
            throw new java.io.IOException(e);
        }
    }

    public void writeXmlAttribute(String localName, String value) {
        current.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:" + localName, value);
    }

    public String getPrefixForNamespace(String namespace) {
        return current.lookupPrefix(namespace);
    }

    /** The elements are added to the message at once: nothing to flush. */
    public void flush() {
    }
}
