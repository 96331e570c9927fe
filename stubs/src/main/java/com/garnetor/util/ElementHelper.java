// Stand-in for the server core's DOM helper: the child elements of an element by local name.
package com.garnetor.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementHelper {
    public static Element[] getChildrenElementsByTagName(Element parent, String localName) {
        List<Element> r = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) r.add((Element) n);
        return r.toArray(new Element[0]);
    }

    /** The child elements of the local name, in the namespace unless it is null (any namespace). */
    public static Element[] getChildrenElementsByTagName(Element parent, String namespace, String localName) {
        List<Element> r = new ArrayList<>();
        Element[] named = getChildrenElementsByTagName(parent, localName);
        for (int i = 0; i < named.length; i++)
            if (namespace == null || namespace.equals(named[i].getNamespaceURI())) r.add(named[i]);
        return r.toArray(new Element[0]);
    }

    /** The first such child element, or null. */
    public static Element getChildElementByTagName(Element parent, String namespace, String localName) {
        Element[] children = getChildrenElementsByTagName(parent, namespace, localName);
        return children.length > 0 ? children[0] : null;
    }

    /** The attribute's value, null when the element (or the attribute) is missing. */
    public static String getAttribute(Element element, String name) {
        return element != null && element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
