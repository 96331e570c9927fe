package com.ixretia.wasp.security.secext.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The library's element proxy with a parent security token: a proxy made for a token takes its
 * element name from the token, which is known before the element is made. One default prefix may
 * stand for several namespaces (the versions of a specification); the library learns the first
 * namespace of each prefix.
 */
public abstract class ElementProxy extends org.apache.xml.security.utils.ElementProxy {

    private static final Map prefixes = new ConcurrentHashMap();

    /** The security token whose element this proxy wraps, or null. */
    protected SecurityTokenSPI parent;

    public ElementProxy(Document doc) {
        super(doc);
    }

    public ElementProxy(Element element, String BaseURI) throws XMLSecurityException {
        super(element, BaseURI);
    }

    /**
     * Makes a new element named by the parent token in the given document.
     */
    public ElementProxy(SecurityTokenSPI parent, Document doc) {
        super();
        this.parent = parent;
        this.doc = doc;
        this.constructionElement = createElementForFamilyLocal(doc, getBaseNamespace(), getBaseLocalName());
    }

    /**
     * Wraps a received element of the parent token.
     */
    public ElementProxy(SecurityTokenSPI parent, Element element, String BaseURI) throws XMLSecurityException {
        super();
        this.parent = parent;
        setElement(element, BaseURI);
    }

    public static void setDefaultPrefix(String namespace, String prefix) throws XMLSecurityException {
        boolean known = prefixes.containsValue(prefix);
        prefixes.put(namespace, prefix);
        if (!known || prefix.equals(org.apache.xml.security.utils.ElementProxy.getDefaultPrefix(namespace))) {
            org.apache.xml.security.utils.ElementProxy.setDefaultPrefix(namespace, prefix);
        }
    }

    public static String getDefaultPrefix(String namespace) {
        String prefix = (String) prefixes.get(namespace);
        return prefix != null ? prefix : org.apache.xml.security.utils.ElementProxy.getDefaultPrefix(namespace);
    }
}
