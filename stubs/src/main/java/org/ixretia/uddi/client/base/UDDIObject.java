// Stand-in for the UDDI client's base of the structures a registry answers with: each is a view over its XML
// element in the registry's document (RegistryDocument), read as UDDI writes it.
package org.ixretia.uddi.client.base;

import java.util.List;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UDDIObject {
    protected final Element element;

    protected UDDIObject(Element element) {
        this.element = element;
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
