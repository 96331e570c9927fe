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
}
