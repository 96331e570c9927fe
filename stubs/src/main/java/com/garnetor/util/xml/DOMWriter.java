// Stand-in for the server core's XML writer: a DOM node as text (JAXP's identity transformer).
package com.garnetor.util.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class DOMWriter {
    public static String serialize(Node node, boolean indent) {
        return serialize(node, indent, true);
    }

    /** The node as text, with or without the XML declaration. */
    public static String serialize(Node node, boolean indent, boolean omitDeclaration) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
}
