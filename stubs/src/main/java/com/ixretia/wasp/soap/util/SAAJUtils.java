// Stand-in for the engine's SAAJ helpers: a QName as the prefixed text of an element's content.
package com.ixretia.wasp.soap.util;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

public class SAAJUtils {
    /** prefix:local with a prefix declared in scope of the element (declared on it when none is); null for null. */
    public static String qNameToString(SOAPElement element, QName name) throws SOAPException {
        if (name == null) return null;
        String uri = name.getNamespaceURI();
        if (uri == null || uri.length() == 0) return name.getLocalPart();
        for (Iterator i = element.getVisibleNamespacePrefixes(); i.hasNext();) {
            String prefix = (String) i.next();
            if (uri.equals(element.getNamespaceURI(prefix))) return prefix + ":" + name.getLocalPart();
        }
        String prefix = name.getPrefix() == null || name.getPrefix().length() == 0 ? "ns" : name.getPrefix();
        element.addNamespaceDeclaration(prefix, uri);
        return prefix + ":" + name.getLocalPart();
    }
}
