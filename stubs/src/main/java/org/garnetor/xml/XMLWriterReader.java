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
        Element e = document.createElementNS(namespace, localName);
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

    public void writeContent(String text) throws IOException, TokenizerException {
        if (!(current instanceof Element)) throw new TokenizerException("No element to write content into");
        current.appendChild(document.createTextNode(text));
    }

    public void leave() {
        current = current.getParentNode();
    }
}
