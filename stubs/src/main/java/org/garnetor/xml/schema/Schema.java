// Stand-in for the engine's XML schema model: the global elements, types and attributes of one or
// more parsed schemas. Built-in XML Schema types are made on first use.
package org.garnetor.xml.schema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class Schema {

    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    final Map elements = new HashMap();
    final Map types = new HashMap();
    final Map attributes = new HashMap();
    final Set namespaces = new HashSet();

    public Member getElement(QName name) {
        return (Member) elements.get(name);
    }

    public Attribute getAttribute(QName name) {
        return (Attribute) attributes.get(name);
    }

    /** The named type; a type of the XML Schema namespace is made when first asked for. */
    public Type getType(QName name) {
        Type type = (Type) types.get(name);
        if (type == null && XSD_NS.equals(name.getNamespaceURI())) {
            type = new Type(this, name, name.getLocalPart().equals("anyType") ? Type.ANY : Type.SIMPLE);
            types.put(name, type);
        }
        return type;
    }

    /** The complex type the plain mapping gives the Java class (SOAPMapping's namespace and type name), or null. */
    public Type getSchemaType(String className) {
        try {
            Class type = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            return (Type) types.get(new QName(com.garnetor.wasp.soap.SOAPMapping.namespace(type),
                    com.garnetor.wasp.soap.SOAPMapping.complexTypeName(type)));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The target namespaces of the parsed schemas. */
    public Set getNamespaces() {
        return namespaces;
    }
}
