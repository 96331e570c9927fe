// Stand-in for the server core's tokenizer of an XML stream (over StAX): it starts before the document (state 0);
// next() gives START (2) for each element, CONTENT (4) for each text, whitespace included, END (3) at each end
// tag and EOF (1, end of document) after the last one. A pooled tokenizer (ReaderTokenizerPool) gets its stream by
// setInput; an empty stream has no tokens but EOF.
package com.garnetor.xml;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

public class ReaderTokenizer extends Tokenizer {
    /** One token: its state, the element of a START or END (with the namespaces in scope) or the text. */
    protected static class Event {
        byte state;
        Token element;
        Map<String, String> inScope;
        String text;
    }

    protected final List<Event> events;
    private int index = -1;

    public ReaderTokenizer(InputStream in) throws TokenizerException {
        this(read(in, null));
    }

    public ReaderTokenizer(Reader in) throws TokenizerException {
        this(read(null, in));
    }

    protected ReaderTokenizer(List<Event> events) {
        this.events = events;
    }

    /** A tokenizer without input yet (see setInput). */
    public ReaderTokenizer() {
        this(new ArrayList<Event>());
    }

    /** Reads the stream's document; the tokenizer stands before its first token. */
    public void setInput(InputStream in) throws TokenizerException, java.io.IOException {
        java.io.PushbackInputStream stream = new java.io.PushbackInputStream(in);
        int first = stream.read();
        events.clear();
        if (first < 0) {
            Event end = new Event();
            end.state = EOF;
            events.add(end);
        } else {
            stream.unread(first);
            events.addAll(read(stream, null));
        }
        index = -1;
    }

    private static List<Event> read(InputStream stream, Reader reader) throws TokenizerException {
        List<Event> events = new ArrayList<>();
        try {
            XMLInputFactory f = XMLInputFactory.newInstance();
            f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
            f.setProperty(XMLInputFactory.IS_COALESCING, true);
            f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader r = stream != null ? f.createXMLStreamReader(stream) : f.createXMLStreamReader(reader);
            List<Map<String, String>> scopes = new ArrayList<>();
            scopes.add(new HashMap<>());
            List<Token> open = new ArrayList<>();
            while (r.hasNext()) {
                int type = r.next();
                Event e = new Event();
                if (type == XMLStreamConstants.START_ELEMENT) {
                    Token t = new Token();
                    t.prefix = r.getPrefix() == null || r.getPrefix().isEmpty() ? null : r.getPrefix();
                    t.namespace = r.getNamespaceURI();
                    t.localName = r.getLocalName();
                    for (int i = 0; i < r.getNamespaceCount(); i++)
                        t.namespaceDeclarations.put(r.getNamespacePrefix(i) == null ? "" : r.getNamespacePrefix(i), r.getNamespaceURI(i));
                    for (int i = 0; i < r.getAttributeCount(); i++)
                        t.attributes.add(new Attribute(r.getAttributeNamespace(i) == null ? "" : r.getAttributeNamespace(i),
                                r.getAttributeLocalName(i), r.getAttributeValue(i), r.getAttributePrefix(i)));
                    Map<String, String> scope = new HashMap<>(scopes.get(scopes.size() - 1));
                    scope.putAll(t.namespaceDeclarations);
                    scopes.add(scope);
                    open.add(t);
                    e.state = START;
                    e.element = t;
                    e.inScope = scope;
                } else if (type == XMLStreamConstants.END_ELEMENT) {
                    e.state = END;
                    e.element = open.remove(open.size() - 1);
                    e.inScope = scopes.remove(scopes.size() - 1);
                } else if (type == XMLStreamConstants.CHARACTERS || type == XMLStreamConstants.CDATA
                        || type == XMLStreamConstants.SPACE) {
                    if (open.isEmpty()) continue; // text outside the root element is no content
                    e.state = CONTENT;
                    e.text = r.getText();
                } else {
                    continue;
                }
                events.add(e);
            }
            r.close();
        } catch (XMLStreamException ex) {
            throw new TokenizerException("Cannot read XML: " + ex.getMessage());
        }
        Event end = new Event();
        end.state = EOF;
        events.add(end);
        return events;
    }

    protected Event current() throws TokenizerException {
        if (index < 0 || index >= events.size()) throw new TokenizerException("No token here");
        return events.get(index);
    }

    public byte next() {
        if (index < events.size() - 1) index++;
        return currentState();
    }

    public byte currentState() {
        return index < 0 ? 0 : events.get(index).state;
    }

    public String readContent() throws TokenizerException {
        Event e = current();
        if (e.state == CONTENT) return e.text;
        if (e.state != START) throw new TokenizerException("No content here");
        // the text of the element: its content tokens up to its end tag, nested elements aside
        StringBuilder b = new StringBuilder();
        int depth = 0;
        for (int i = index + 1; i < events.size() && depth >= 0; i++) {
            Event n = events.get(i);
            if (n.state == START) depth++;
            else if (n.state == END) depth--;
            else if (n.state == CONTENT && depth == 0) b.append(n.text);
            else if (n.state == EOF) break;
        }
        return b.toString();
    }

    private Token element() {
        if (index < 0 || index >= events.size() || events.get(index).element == null) return new Token();
        return events.get(index).element;
    }

    public void readToken(Token token) {
        Token t = element();
        token.prefix = t.prefix;
        token.namespace = t.namespace;
        token.localName = t.localName;
        token.namespaceDeclarations = new LinkedHashMap<>(t.namespaceDeclarations);
        token.attributes = new ArrayList<>(t.attributes);
    }

    public Map<String, String> getCurrentPrefixMap() {
        if (index < 0 || index >= events.size() || events.get(index).inScope == null) return new HashMap<>();
        return new HashMap<>(events.get(index).inScope);
    }

    public String getNamespace() {
        return element().namespace;
    }

    public String getLocalName() {
        return element().localName;
    }

    public String getAttributeValue(String namespace, String localName) {
        return element().getAttributeValue(namespace, localName);
    }

    public int getAttributeCount() {
        return element().getAttributeCount();
    }

    public Attribute getAttribute(int index) {
        return element().getAttribute(index);
    }
}
