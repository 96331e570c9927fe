// Stand-in for the server core's description of a SOAP header a processor handles (direction 1 in, 2 out).
package org.garnetor.xmlrpc.header;

import javax.xml.namespace.QName;

public class Header {
    private int direction;
    private QName name;
    private QName type;
    private Class clazz;

    public Header() {
    }

    /** A header of the name, read as the Java class, in the direction. */
    public Header(QName name, Class clazz, int direction) {
        this.name = name;
        this.clazz = clazz;
        this.direction = direction;
    }

    public Class getClazz() { return clazz; }

    public int getDirection() { return direction; }

    public void setDirection(int direction) { this.direction = direction; }

    public QName getName() { return name; }

    public void setName(QName name) { this.name = name; }

    public QName getType() { return type; }

    public void setType(QName type) { this.type = type; }
}
