// Stand-in for the WS-RM (2005/02) engine's helpers: reading the header elements of a message.
package com.ixretia.wasp.wsrm.feb2005;

import java.util.Iterator;

import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

public class Utils {
    public static final String NS = "http://schemas.xmlsoap.org/ws/2005/02/rm";

    /** The sequence (wire) id a WS-RM header element names: the text of its Identifier child. */
    public static String getSequenceId(SOAPEnvelope envelope, SOAPElement headerElement) throws SOAPException {
        String id = childText(headerElement, "Identifier");
        if (id == null) throw new SOAPException("No Identifier in the header " + headerElement.getElementName().getQualifiedName());
        return id;
    }

    /** The WS-RM header element of the local name, or null. */
    public static SOAPElement header(javax.xml.soap.SOAPMessage message, String localName) throws SOAPException {
        javax.xml.soap.SOAPHeader header = message.getSOAPPart().getEnvelope().getHeader();
        for (Iterator i = header == null ? null : header.getChildElements(); i != null && i.hasNext();) {
            Object n = i.next();
            if (n instanceof SOAPElement && NS.equals(((SOAPElement) n).getNamespaceURI()) && localName.equals(((SOAPElement) n).getLocalName()))
                return (SOAPElement) n;
        }
        return null;
    }

    /** The trimmed text of the first WS-RM child element of the local name, or null. */
    static String childText(SOAPElement element, String localName) {
        for (Iterator i = element.getChildElements(); i.hasNext();) {
            Object n = i.next();
            if (n instanceof SOAPElement && NS.equals(((SOAPElement) n).getNamespaceURI()) && localName.equals(((SOAPElement) n).getLocalName()))
                return ((Node) n).getValue() == null ? "" : ((Node) n).getValue().trim();
        }
        return null;
    }
}
