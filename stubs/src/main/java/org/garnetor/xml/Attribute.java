// Stand-in for the server core's XML token attribute: namespace, local name and value of one attribute.
package org.garnetor.xml;

public class Attribute {
    public final String uri;
    public final String localName;
    public final String value;

    public Attribute(String uri, String localName, String value) {
        this.uri = uri;
        this.localName = localName;
        this.value = value;
    }
}
