// Stand-in for the server core's XML token: the prefix, name, namespace declarations and attributes of a start
// element, filled by Tokenizer.readToken (a Tokenizer answers these for the element it stands on).
package org.garnetor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Token {
    /** The prefix of the element's name, null for none. */
    public String prefix;
    public String namespace;
    public String localName;
    /** The namespace declarations written on the element: prefix ("" for the default namespace) to URI. */
    public Map<String, String> namespaceDeclarations = new LinkedHashMap<>();
    public List<Attribute> attributes = new ArrayList<>();

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }

    /** The value of the attribute, null when the element has none; a null or "" namespace is no namespace. */
    public String getAttributeValue(String namespace, String localName) {
        String uri = namespace == null ? "" : namespace;
        for (Attribute a : attributes)
            if (a.localName.equals(localName) && uri.equals(a.uri == null ? "" : a.uri)) return a.value;
        return null;
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public Attribute getAttribute(int index) {
        return attributes.get(index);
    }
}
