// Stand-in for the server core's XML tokenizer, over a DOM element: the tokens are the element's START, one
// ATTRIBUTE per attribute (namespace declarations aside), CONTENT for each text and END, in document order, the
// child elements' tokens nested. It starts at the element's START; readContent() gives the text of the current
// START (the element's text) or CONTENT token. The states are numbered as the server core's tokenizers number
// them (END_DOCUMENT after the element's END is EOF); readToken fills a Token with the current element.
package org.garnetor.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Tokenizer extends Token {
    public static final byte EOF = 1, START = 2, END = 3, CONTENT = 4, ATTRIBUTE = 5;

    protected Element element;
    private List<Object[]> tokens;
    private int position;

    public Tokenizer(Element element) {
        this.element = element;
    }

    protected Tokenizer() {
        position = -1;
    }

    /** The element the tokens are read from. */
    public Element getElement() {
        return element;
    }

    private List<Object[]> tokens() {
        if (tokens == null) {
            tokens = new ArrayList<>();
            add(element);
        }
        return tokens;
    }

    private void add(Node node) {
        if (node instanceof Element) {
            tokens.add(new Object[] {START, node});
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) tokens.add(new Object[] {ATTRIBUTE, a});
            }
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) add(c);
            tokens.add(new Object[] {END, node});
        } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            if (node.getNodeValue().trim().length() > 0) tokens.add(new Object[] {CONTENT, node});
        }
    }

    /** Moves to the next token and returns its type; EOF after the element's END. */
    public byte next() throws TokenizerException, IOException {
        if (position < tokens().size()) position++;
        return currentState();
    }

    /** The state of the current token; 0 before the first one. */
    public byte currentState() {
        if (position < 0) return 0;
        return position < tokens().size() ? (Byte) tokens.get(position)[0] : EOF;
    }

    /** Fills the token with the element of the current START (or the tokenizer's element before any). */
    public void readToken(Token token) throws TokenizerException, IOException {
        Element e = current();
        token.prefix = e.getPrefix();
        token.namespace = e.getNamespaceURI();
        token.localName = e.getLocalName();
        token.namespaceDeclarations.clear();
        token.attributes.clear();
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()))
                token.namespaceDeclarations.put(a.getPrefix() == null ? "" : a.getLocalName(), a.getValue());
            else
                token.attributes.add(new Attribute(a.getNamespaceURI() == null ? "" : a.getNamespaceURI(), a.getLocalName(), a.getValue(), a.getPrefix()));
        }
    }

    /** The namespaces in scope at the current element: prefix ("" for the default namespace) to URI. */
    public java.util.Map<String, String> getCurrentPrefixMap() {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        for (Node n = current(); n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()))
                    map.putIfAbsent(a.getPrefix() == null ? "" : a.getLocalName(), a.getValue());
            }
        }
        return map;
    }

    /** Pushes the namespace declarations written on the element of the current START onto the stack. */
    public void pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack) throws TokenizerException, IOException {
        Token token = new Token();
        readToken(token);
        for (java.util.Map.Entry<String, String> e : token.namespaceDeclarations.entrySet()) stack.push(e.getKey(), e.getValue());
    }

    /** The type of the current token. */
    public int getToken() {
        return position < 0 || position >= tokens().size() ? EOF : (Byte) tokens.get(position)[0];
    }

    /** The element of the current START token. */
    public Element getCurrentElement() {
        return current();
    }

    /** Moves from the current START to the END of its element. */
    public void skipElement() {
        Node start = (Node) tokens().get(position)[1];
        while (position < tokens.size() && !((Byte) tokens.get(position)[0] == END && tokens.get(position)[1] == start)) position++;
    }

    public String readContent() throws TokenizerException, IOException {
        if (position < 0 || position >= tokens().size()) throw new TokenizerException("No token to read content of");
        Object[] token = tokens.get(position);
        if ((Byte) token[0] == ATTRIBUTE || (Byte) token[0] == END) throw new TokenizerException("No content here");
        return ((Node) token[1]).getTextContent();
    }

    /** The attribute of the element of the current START (or of the header's element before any), or null. */
    public String getAttributeValue(String namespace, String localName) {
        Element e = current();
        if ("".equals(namespace)) namespace = null; // "" is no namespace, which DOM names null
        return e.hasAttributeNS(namespace, localName) ? e.getAttributeNS(namespace, localName) : null;
    }

    private Element current() {
        Node n = position < 0 ? element : (Node) tokens().get(Math.min(position, tokens.size() - 1))[1];
        return n instanceof Element ? (Element) n : element;
    }

    /** The attributes of the element of the current START, namespace declarations aside. */
    public int getAttributeCount() {
        return attributes().size();
    }

    public Attribute getAttribute(int index) {
        Attr a = attributes().get(index);
        return new Attribute(a.getNamespaceURI() == null ? "" : a.getNamespaceURI(), a.getLocalName(), a.getValue());
    }

    private List<Attr> attributes() {
        List<Attr> list = new ArrayList<>();
        NamedNodeMap attributes = current().getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) list.add(a);
        }
        return list;
    }

    /** The namespace of the element of the current START (or of the header's element before any). */
    public String getNamespace() {
        return current().getNamespaceURI();
    }

    public String getLocalName() {
        return current().getLocalName();
    }
}
