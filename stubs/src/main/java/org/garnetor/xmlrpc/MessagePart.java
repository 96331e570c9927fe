// Stand-in for the server core's part of an XML-RPC message: one header or body element.
package org.garnetor.xmlrpc;

import org.garnetor.xml.Tokenizer;
import org.w3c.dom.Element;

public class MessagePart {
    private final Element element;

    public MessagePart(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    public Tokenizer getTokenizer() {
        return new Tokenizer(element);
    }
}
