// Stand-in for the server core's reference to the XML schema of headers: its location and namespace.
package org.garnetor.xmlrpc.header;

public class Schema {
    private final String location;
    private final String namespace;

    public Schema(String location, String namespace) {
        this.location = location;
        this.namespace = namespace;
    }

    public String getLocation() { return location; }

    public String getNamespace() { return namespace; }
}
