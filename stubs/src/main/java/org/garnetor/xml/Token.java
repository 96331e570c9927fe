// Stand-in for the server core's XML token: the name and attributes of an element. A Tokenizer is the token it
// stands on; Tokenizer.readToken copies that into a Token of the caller's.
package org.garnetor.xml;

import java.util.ArrayList;
import java.util.List;

public class Token {
    private String namespace;
    private String localName;
    private List<Attribute> attributes = new ArrayList<>();

    public Token() {
    }

    void set(String namespace, String localName, List<Attribute> attributes) {
        this.namespace = namespace;
        this.localName = localName;
        this.attributes = attributes;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }

    /** The value of the attribute ("" or null: no namespace), or null. */
    public String getAttributeValue(String namespace, String localName) {
        String uri = namespace == null ? "" : namespace;
        for (Attribute a : attributes)
            if (a.uri.equals(uri) && a.localName.equals(localName)) return a.value;
        return null;
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public Attribute getAttribute(int index) {
        return attributes.get(index);
    }
}
