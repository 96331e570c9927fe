// Stand-in for the engine's schema helpers: resolves refs of the XML schema model.
package com.garnetor.xml.schema.util;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;

public class XMLSchemaUtil {


    /** An element or attribute ref gives the global declaration it names; anything else itself. */
    public static SchemaConstruct dereferenceConstruct(SchemaConstruct c) {
        if (c instanceof Member) {
            return dereferenceMember((Member) c);
        }
        if (c instanceof Attribute) {
            return dereferenceAttribute((Attribute) c);
        }
        return c;
    }

    public static Member dereferenceMember(Member m) {
        Member global = m.getRef() == null ? null : m.getSchema().getElement(m.getRef());
        return global == null ? m : global;
    }

    public static Attribute dereferenceAttribute(Attribute a) {
        Attribute global = a.getRef() == null ? null : a.getSchema().getAttribute(a.getRef());
        return global == null ? a : global;
    }

    public static Member getSchemaElement(Schema schema, QName name) throws SchemaException {
        Member m = schema.getElement(name);
        if (m == null) {
            throw new SchemaException("Element " + name + " is not declared in the schema");
        }
        return m;
    }
}
