// Stand-in for the server core's XML token attribute: namespace, local name, value and prefix of one attribute.
package org.garnetor.xml;

public class Attribute {
    public final String uri;
    public final String localName;
    public final String value;
    /** The prefix the attribute was written with ("" for none). */
    public final String prefix;

    public Attribute(String uri, String localName, String value) {
        this(uri, localName, value, "");
    }

    public Attribute(String uri, String localName, String value, String prefix) {
        this.uri = uri;
        this.localName = localName;
        this.value = value;
        this.prefix = prefix == null ? "" : prefix;
    }
}
