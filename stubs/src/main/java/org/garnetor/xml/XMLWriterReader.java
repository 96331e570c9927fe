// Stand-in for the server core's XML writer that can be read back: enter/writeAttribute/writeContent/leave
// build a DOM element; the first next() after writing starts reading its tokens at its START.
package org.garnetor.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLWriterReader extends Tokenizer implements TokenWriter {
    private final Document document;
    private Node current;
    private final java.util.Map prefixes = new java.util.HashMap();

    public XMLWriterReader() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            document = f.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        current = document;
    }

    public void enter(String namespace, String localName) {
        String prefix = (String) prefixes.get(namespace);
        Element e = document.createElementNS(namespace, prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName);
        current.appendChild(e);
        current = e;
        if (element == null) element = e;
    }

    public void writeAttribute(String namespace, String localName, String value) {
        Element e = (Element) current;
        if (namespace == null || namespace.isEmpty()) {
            e.setAttributeNS(null, localName, value);
            return;
        }
        // a qualified attribute gets a prefix of its own, declared on the element
        String prefix = e.lookupPrefix(namespace);
        if (prefix == null) {
            prefix = "ns" + e.getAttributes().getLength();
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespace);
        }
        e.setAttributeNS(namespace, prefix + ":" + localName, value);
    }

    public void writeContent(String text) throws IOException {
        if (!(current instanceof Element)) throw new IOException("No element to write content into");
        current.appendChild(document.createTextNode(text));
    }

    public void writeXmlAttribute(String localName, String value) {
        ((Element) current).setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:" + localName, value);
    }

    /** Declares the prefix of the namespace for the elements written from here on (on the element written now, if any). */
    public void setPrefixForNamespace(String prefix, String namespace) {
        prefixes.put(namespace, prefix);
        if (current instanceof Element) ((Element) current).setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespace);
    }

    public String getPrefixForNamespace(String namespace) {
        String prefix = current == null ? null : current.lookupPrefix(namespace);
        return prefix != null ? prefix : (String) prefixes.get(namespace);
    }

    /** The elements are kept in memory: nothing to flush. */
    public void flush() {
    }

    public void leave() {
        current = current.getParentNode();
    }
}
