// Stand-in for the engine's XML schema parser: reads xsd:schema DOM elements (global and local
// elements, complex types with sequence/all/choice and attributes, complexContent extensions, simple
// type restrictions with enumerations) into one Schema.
package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaParser {

    private final Schema schema = new Schema();

    public Schema getSchema() {
        return schema;
    }

    /** Schema locations by namespace; the stand-in parser reads the schema elements it is given and follows no imports. */
    public void setNamespaceLocationMap(java.util.Map namespaceLocations) {
    }

    /** Adds the global declarations of the xsd:schema element found at the endpoint (its base for includes, not followed). */
    public void parse(Element schemaElement, org.garnetor.transport.client.Endpoint base) throws SchemaException {
        parse(schemaElement);
    }

    /** Type and element references are resolved when first asked for: nothing is left to resolve. */
    public void resolve() {
    }

    /** Adds the global declarations of the given xsd:schema element. */
    public void parse(Element schemaElement) throws SchemaException {
        String tns = schemaElement.getAttribute("targetNamespace");
        schema.namespaces.add(tns);
        for (Element child = first(schemaElement); child != null; child = next(child)) {
            String kind = child.getLocalName();
            QName name = new QName(tns, child.getAttribute("name"));
            if (kind.equals("element")) {
                schema.elements.put(name, member(child, tns, true));
            } else if (kind.equals("complexType") || kind.equals("simpleType")) {
                schema.types.put(name, type(child, name, tns));
            } else if (kind.equals("attribute")) {
                schema.attributes.put(name, attribute(child, tns, true));
            }
        }
    }

    private Member member(Element e, String tns, boolean global) throws SchemaException {
        boolean qualified = global || "qualified".equals(formDefault(e, "elementFormDefault", e.getAttribute("form")));
        Member m = new Member(schema, e.hasAttribute("name") ? new QName(qualified ? tns : "", e.getAttribute("name")) : null);
        m.ref = qname(e, e.getAttribute("ref"));
        m.typeName = qname(e, e.getAttribute("type"));
        if (e.hasAttribute("minOccurs")) {
            m.minOccurs = Integer.parseInt(e.getAttribute("minOccurs"));
        }
        if (e.hasAttribute("maxOccurs")) {
            String max = e.getAttribute("maxOccurs");
            m.maxOccurs = max.equals("unbounded") ? -1 : Integer.parseInt(max);
        }
        Element anonymous = child(e, "complexType", "simpleType");
        if (anonymous != null) {
            m.type = type(anonymous, null, tns);
        } else if (m.typeName == null && m.ref == null) {
            m.typeName = new QName(Schema.XSD_NS, "anyType");
        }
        return m;
    }

    private Attribute attribute(Element e, String tns, boolean global) throws SchemaException {
        boolean qualified = global || "qualified".equals(formDefault(e, "attributeFormDefault", e.getAttribute("form")));
        Attribute a = new Attribute(schema, e.hasAttribute("name") ? new QName(qualified ? tns : "", e.getAttribute("name")) : null);
        a.ref = qname(e, e.getAttribute("ref"));
        a.typeName = qname(e, e.getAttribute("type"));
        Element anonymous = child(e, "simpleType", null);
        if (anonymous != null) {
            a.type = type(anonymous, null, tns);
        } else if (a.typeName == null && a.ref == null) {
            a.typeName = new QName(Schema.XSD_NS, "string");
        }
        return a;
    }

    private Type type(Element e, QName name, String tns) throws SchemaException {
        if (e.getLocalName().equals("simpleType")) {
            Type t = new Type(schema, name, Type.SIMPLE_RESTRICTION);
            Element restriction = child(e, "restriction", null);
            if (restriction != null) {
                t.baseTypeName = qname(restriction, restriction.getAttribute("base"));
                SimpleTypeFacetsExtension facets = new SimpleTypeFacetsExtension();
                for (Element f = first(restriction); f != null; f = next(f)) {
                    if (f.getLocalName().equals("enumeration")) {
                        facets.getFacets("enumeration").add(new Facet.Enumeration(f.getAttribute("value")));
                        t.kind = Type.ENUMERATION;
                    } else {
                        facets.getFacets(f.getLocalName()).add(new Facet(f.getAttribute("value")));
                    }
                }
                t.extensions.put("SimpleTypeFacetsExtension", facets);
            } else {
                t.baseTypeName = new QName(Schema.XSD_NS, "string");
            }
            return t;
        }
        Type t = new Type(schema, name, Type.SEQUENCE);
        Element content = e;
        Element complexContent = child(e, "complexContent", null);
        if (complexContent != null) {
            content = child(complexContent, "extension", "restriction");
            if (content == null) {
                throw new SchemaException("Unsupported complex content in type " + name);
            }
            t.baseTypeName = qname(content, content.getAttribute("base"));
            Type base = content.getLocalName().equals("extension") ? t.getBaseType() : null;
            if (base != null) {
                t.subconstructs.addAll(base.subconstructs);
                t.attributes.addAll(base.attributes);
            }
        }
        for (Element c = first(content); c != null; c = next(c)) {
            String kind = c.getLocalName();
            if (kind.equals("sequence") || kind.equals("all") || kind.equals("choice")) {
                t.kind = kind.equals("all") ? Type.ALL : kind.equals("choice") ? Type.CHOICE : Type.SEQUENCE;
                for (Element m = first(c); m != null; m = next(m)) {
                    if (m.getLocalName().equals("element")) {
                        t.subconstructs.add(member(m, tns, false));
                    }
                }
            } else if (kind.equals("attribute")) {
                t.attributes.add(attribute(c, tns, false));
            }
        }
        return t;
    }

    /** The form of a local declaration: its own form attribute, else the schema's default. */
    private static String formDefault(Element e, String defaultAttribute, String form) {
        if (form.length() > 0) {
            return form;
        }
        Node n = e;
        while (n != null && !(n instanceof Element && "schema".equals(n.getLocalName()))) {
            n = n.getParentNode();
        }
        return n == null ? "" : ((Element) n).getAttribute(defaultAttribute);
    }

    /** Resolves a prefixed name against the namespace declarations in scope of the element. */
    private static QName qname(Element e, String prefixed) throws SchemaException {
        if (prefixed == null || prefixed.length() == 0) {
            return null;
        }
        int colon = prefixed.indexOf(':');
        String prefix = colon < 0 ? null : prefixed.substring(0, colon);
        String ns = e.lookupNamespaceURI(prefix);
        if (ns == null && prefix != null) {
            throw new SchemaException("Unknown prefix in " + prefixed);
        }
        return new QName(ns == null ? "" : ns, prefixed.substring(colon + 1));
    }

    private static Element child(Element e, String name1, String name2) {
        for (Element c = first(e); c != null; c = next(c)) {
            if (c.getLocalName().equals(name1) || c.getLocalName().equals(name2)) {
                return c;
            }
        }
        return null;
    }

    private static Element first(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static Element next(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
