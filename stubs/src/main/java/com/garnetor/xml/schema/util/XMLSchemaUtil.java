// Stand-in for the engine's schema helpers: resolves refs of the XML schema model.
package com.garnetor.xml.schema.util;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;

public class XMLSchemaUtil {

    /** True for a SOAP-encoded array: a type derived from soapenc:Array. */
    public static boolean isArray(org.garnetor.xml.schema.Type type) {
        for (org.garnetor.xml.schema.Type t = type; t != null; t = t.getBaseType()) {
            if (t.getName() != null && t.getName().equals(new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"))) return true;
        }
        return false;
    }

    /** True for a literal array: a type of one element that repeats (maxOccurs unbounded or above 1). */
    public static boolean isMSArray(org.garnetor.xml.schema.Type type) {
        SchemaConstruct[] members = type.getSubconstructs();
        if (members.length != 1 || !(members[0] instanceof Member)) return false;
        int max = ((Member) members[0]).getMaxOccurs();
        return max == -1 || max > 1;
    }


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
