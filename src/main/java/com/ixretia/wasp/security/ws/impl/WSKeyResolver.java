/*
 * Finds which security token in the current request an XML key-reference element points to, and
 * picks a key of a requested class from a token. resolverSecurityToken reads the token array from
 * the InternalWSSecurityContext and matches in one of three ways: a SecurityTokenReference with a
 * KeyIdentifier compares Base64-decoded bytes, one with a Reference compares a "#id" fragment, and
 * an XML Signature KeyName compares its text. The last two both match against each token's wsu id.
 * The first matching token is returned, or null if nothing matches. getKeyOfType works on its own
 * and inspects a token's four keys in a fixed order.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import com.ixretia.wasp.security.secext.utils.ElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import com.ixretia.wasp.security.ws.iface.WSSecurity;

import java.security.Key;
import java.util.Arrays;

import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.w3c.dom.Element;

public class WSKeyResolver {

    /**
     * Cached Class object, filled in lazily by the initializer of cat.
     */
    static Class wsKeyResolverClass;

    /**
     * Logger named after this class; if the lookup fails, classForName turns the failure into
     * NoClassDefFoundError during class initialization.
     */
    private final static Category cat =
                  Category.getCategory((wsKeyResolverClass == null ?
                  (wsKeyResolverClass = classForName("com.ixretia.wasp.security.ws.impl.WSKeyResolver")) : wsKeyResolverClass).getName());

    /**
     * Returns the first key whose runtime class is assignable to type, checked in the order
     * decrypting, encrypting, signing, authenticating. A decrypting key therefore wins over a
     * signing key of the same class; returns null if no key fits.
     */
    protected Key getKeyOfType(SecurityTokenSPI token, Class type) {
        if (token == null || type == null) {
            return null;
        }

        Key key = null;

        //try to match types of key, if explicitly set in SecurityToken
        key = token.getDecryptingKey();
        if (key != null && type.isAssignableFrom(key.getClass())) {
            return key;
        }

        key = token.getEncryptingKey();
        if (key != null && type.isAssignableFrom(key.getClass())) {
            return key;
        }

        key = token.getSigningKey();
        if (key != null && type.isAssignableFrom(key.getClass())) {
            return key;
        }

        key = token.getAuthenticatingKey();
        if (key != null && type.isAssignableFrom(key.getClass())) {
            return key;
        }

        return null;
    }


    public static SecurityTokenSPI resolverSecurityToken(Element e, InternalWSSecurityContext securityContext) {
        SecurityTokenSPI[] securityTokens= securityContext.getSecurityTokens();
        // Only a SecurityTokenReference in one of the known wsse namespaces is handled here; other
        // elements go to the KeyName branch or return null.
        if ("SecurityTokenReference".equals(e.getLocalName())  &&
                    WSSecurity.KNOWN_SECURITY_URI_LIST.contains(e.getNamespaceURI())) {
            Element elem = null;
            // KeyIdentifier is tried before Reference, so when both children are present the
            // Reference is ignored.
            elem = (Element) WSSecurityHelper.getSingleElementNS(WSSecurity.KNOWN_SECURITY_URI, "KeyIdentifier", e);
            Element keyRef = null;
            keyRef = (Element) WSSecurityHelper.getSingleElementNS(WSSecurity.KNOWN_SECURITY_URI, "Reference", e);
            if (elem != null) {
                String prefix = ElementProxy.getDefaultPrefix(securityContext.getWsseNamespace());

                String type = null;
                String ns = securityContext.getWsseNamespace();

                // The expected EncodingType depends on the namespace: for namespaces outside the
                // RC list it is a prefixed name "prefix:Base64Binary", otherwise the spec location
                // followed by "#Base64Binary".
                if (!WSSecurity.RC_SECURITY_URI_LIST.contains(ns)) {
                    type = prefix +":" + "Base64Binary";
                }

                else {
                    // We are spec compliant
                    type = WSSecurityHelper.fromNs2SpecLocation(ns);

                    type += "#" + "Base64Binary";
                }

                String valueType = elem.getAttributeNS(null, "EncodingType");

                // A missing or empty EncodingType is accepted; any other value that differs from
                // the expected one is rejected.
                if (valueType != null && !valueType.equals("") && ! valueType.equals(type)) {
                    cat.error("KeyIdentifier supports Base64Encoding only");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                byte[] keyId = null;

                try {
                    keyId = Base64.decode(elem);
                    if (keyId == null) {
                        cat.error("cannot get keyIdentifier value for keyInfo");
                        throw WSSecurityException.SECURITY_TOKEN_UNAVAILABLE;
                    }
                } catch (Base64DecodingException base64Exp) {
                    cat.error("", base64Exp);
                    throw WSSecurityException.INVALID_SECURITY;
                }

                // compare keyIdentifier to all security tokens in this request
                for (int i = 0; i < securityTokens.length; i++) {
                    byte [] toKeyId = securityTokens[i].getKeyIdentifier();
                    if (Arrays.equals(toKeyId, keyId)) {
                        return securityTokens[i];
                    }
                }


                // On no match, the bytes are logged as two-digit lowercase hex separated by spaces
                // and control falls through to return null.
                StringBuffer msg = new StringBuffer("KeyIdentifier security token reference was not resolved. KeyIdentifier reference value=");
                for ( int i=0; i < keyId.length; i++) {
                    // The 0xff mask stops sign extension, so byte -1 prints "ff" rather than
                    // "ffffffff", and byte 10 becomes "a", which is padded to "0a".
                    String hexStr = Integer.toHexString(keyId[i] & 0xff);
                    if (hexStr.length() == 1 ) msg.append("0");
                    msg.append(hexStr).append(" ");
                }
                cat.warn(msg);

            } else if (keyRef != null) {
                String uri = keyRef.getAttributeNS(null, "URI");
                // Only same-document references are matched, for example "#tok1" compared as
                // "tok1"; any other URI falls through to null.
                if (uri != null && uri.startsWith("#")) {
                    // we found id

                    String id = uri.substring(1);

                    // compare id to the wsu ids of all security tokens in this request
                    for (int i = 0; i < securityTokens.length; i++) {
                        if (id.equals(securityTokens[i].getWsuId())) {
                            return securityTokens[i];
                        }
                    }
                }
            }
        }
        //check if KeyName is present, not supposed to be raw X509 Certificates,
        // so that this is just security-wsu-id
        else if ("KeyName".equals(e.getLocalName()) &&
                "http://www.w3.org/2000/09/xmldsig#".equals(e.getNamespaceURI())) {

            String name = XMLUtils.getFullTextChildrenFromElement(e);
            if (name == null) {
                return null;
            }

            // compare keyName to all security tokens in this request
            for (int i = 0; i < securityTokens.length; i++) {
                if (name.equals(securityTokens[i].getWsuId())) {
                    return securityTokens[i];
                }
            }
        }

        return null;
    }

    
    /**
     * Converts the checked ClassNotFoundException to an Error so that it can be called from a
     * static field initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


}
