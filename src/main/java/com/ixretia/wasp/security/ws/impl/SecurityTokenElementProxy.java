package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.secext.utils.ElementProxy;

import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of Element Proxy, delegates <tt>getBaseNamespace(),
 * getBaseLocalName()</tt> to underlying SecurityToken
 * class.
 */

public class SecurityTokenElementProxy extends ElementProxy {
    private static Category cat = Category.getCategory(SecurityTokenElementProxy.class.getName());

    /**
     * Constructor ElementProxy
     *
     * @param parent the security token the base names are taken from
     * @param doc document node to be wrapped into this Element proxy
     */
    public SecurityTokenElementProxy(SecurityTokenSPI parent, Document doc) {
        super(parent, doc);
    }

    /**
     * Constructor ElementProxy
     *
     * @param parent the security token the base names are taken from
     * @param element element node to be wrapped into an ElementProxy
     * @param BaseURI base URI of the element
     * @throws XMLSecurityException
     */
    public SecurityTokenElementProxy(SecurityTokenSPI parent, Element element, String BaseURI) throws XMLSecurityException {
        // An XMLSecurityException from the superclass constructor propagates unchanged.
        super(parent, element, BaseURI);
    }

    /**
     * Both names come from the token given to the constructor, so the proxy takes the element name
     * of whatever token type it wraps.
     */
    public String getBaseNamespace() {
        return parent.getBaseNamespace();
    }

    public String getBaseLocalName() {
        return parent.getBaseLocalName();
    }

    /**
     * Return the Class object associated with the class or interface
     * with the given string name.
     */

    static Class class$(String className) {
      // The checked exception becomes an Error, so callers need no handler.
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
