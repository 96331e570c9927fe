package com.ixretia.wasp.security.secext.utils;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The library's element proxy with a parent security token: a proxy made for a token takes its
 * element name from the token, which is known before the element is made.
 */
public abstract class ElementProxy extends org.apache.xml.security.utils.ElementProxy {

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
}
