// Stand-in for the UDDI client's base of the structures a registry answers with: each is a view over its XML
// element in the registry's document (RegistryDocument), read as UDDI writes it.
package org.ixretia.uddi.client.base;

import java.io.StringWriter;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UDDIObject {
    protected final Element element;

    protected UDDIObject(Element element) {
        this.element = element;
    }

    /** A new structure: an element of the name in a document of its own. */
    protected UDDIObject(String name) {
        this(newElement(name));
    }

    public static Element newElement(String name) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElementNS(null, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a copy of the structure's element as the last child of this one (or of its child of the name). */
    protected void add(String listName, UDDIObject structure) {
        Element parent = listName == null ? element : child(listName);
        if (parent == null) parent = (Element) element.appendChild(element.getOwnerDocument().createElementNS(null, listName));
        parent.appendChild(element.getOwnerDocument().importNode(structure.element, true));
    }

    public String toXML() {
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The attribute's value, or null when it is absent. */
    protected String attribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The element's text, trimmed. */
    protected String text() {
        return element.getTextContent().trim();
    }

    /** The text of the first child element of the name, or null. */
    protected String text(String name) {
        Element e = child(name);
        return e == null ? null : e.getTextContent().trim();
    }

    /** The first child element of the name, or null. */
    protected Element child(String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getLocalName())) return (Element) n;
        return null;
    }

    protected static <T> T wrap(Element e, Function<Element, T> view) {
        return e == null ? null : view.apply(e);
    }

    /** The list filled with the views of parent's child elements of the name; null without a parent. */
    protected static <T, L extends List<T>> L list(L list, Element parent, String name, Function<Element, T> view) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getLocalName())) list.add(view.apply((Element) n));
        return list;
    }
}
