/*
 * Defines the abstract entry point for WS-Security processing of DOM SOAP documents, along with
 * the namespace URI tables and element and attribute names shared with implementations. Callers
 * get the single implementation through getInstance, which loads a fixed class by reflection and
 * caches it in a static field. They then use that object to create or read the security and
 * timestamp headers of a document. Each URI array and its List view share storage.
 */
package com.ixretia.wasp.security.ws.iface;

import com.garnetor.wasp.Constants;

import java.util.Arrays;
import java.util.List;

import org.ixretia.wasp.security.ws.SecurityTokenHandlerSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract public class WSSecurity {


    ////////////////////////////////////////////////////////////////////
    // PUBLIC CONSTANTS
    ////////////////////////////////////////////////////////////////////

    public static final String GLOBAL_CONFIGURATION_NAME = "WS-Security";

    // security URIs
    public static final String[] KNOWN_SECURITY_URI = {
            "http://schemas.xmlsoap.org/ws/2002/xx/secext", 
            "http://schemas.xmlsoap.org/ws/2002/07/secext",
            "http://schemas.xmlsoap.org/ws/2002/06/secext",
            "http://schemas.xmlsoap.org/ws/2003/06/secext",
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
    };
    /**
     * Arrays.asList gives a fixed-size list backed by the array, so contains checks can run on the
     * list while writes to array elements show through; add or remove throws
     * UnsupportedOperationException.
     */
    public static final List KNOWN_SECURITY_URI_LIST = Arrays.asList(KNOWN_SECURITY_URI);

    public static final String[] KNOWN_WSU_URI = {
            "http://schemas.xmlsoap.org/ws/2002/xx/utility",
            "http://schemas.xmlsoap.org/ws/2002/07/utility",
            "http://schemas.xmlsoap.org/ws/2002/06/utility",
            "http://schemas.xmlsoap.org/ws/2003/06/utility",
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
    };
    /**
     * Utility namespaces are listed in the same draft order as KNOWN_SECURITY_URI, so equal
     * indexes pair a security URI with its utility URI.
     */
    public static final List KNOWN_WSU_URI_LIST = Arrays.asList(KNOWN_WSU_URI);

    /**
     * Entries are picked by position: indexes 3 and 4 are the 2003/06 draft and the OASIS 1.0
     * URIs, so inserting into or reordering KNOWN_SECURITY_URI silently changes this subset; it
     * must also stay declared after that array, because static fields initialize in textual order.
     */
    public static final String[] LATE_DRAFT_SECURITY_URI = {
            KNOWN_SECURITY_URI[3], KNOWN_SECURITY_URI[4]
    };
    public static final List LATE_DRAFT_SECURITY_URI_LIST = Arrays.asList(LATE_DRAFT_SECURITY_URI);

    /**
     * Holds only the OASIS 1.0 URI, index 4 of KNOWN_SECURITY_URI.
     */
    public static final String[] RC_SECURITY_URI = {
            KNOWN_SECURITY_URI[4]
    };
    public static final List RC_SECURITY_URI_LIST = Arrays.asList(RC_SECURITY_URI);
    public static final String[] KNOWN_DS_URI = {
             "http://www.w3.org/2000/09/xmldsig#" 
    };
    public static final List KNOWN_DS_URI_LIST = Arrays.asList(KNOWN_DS_URI);

    ////////////////////////////////////////////////////////////////////
    // OTHER CONSTANTS
    ////////////////////////////////////////////////////////////////////

    private static volatile WSSecurity instance = null;

    /**
     * Must name a concrete subclass with a public no-argument constructor, or getInstance returns
     * null.
     */
    protected static final String IMPLEMENTATION_CLASS = "com.ixretia.wasp.security.ws.impl.WSSecurityImpl";

    // security token namespace element names
    public static final String ELEMENT_SECURITY = "Security";
    public static final String ELEMENT_BINARY_SECURITY_TOKEN = "BinarySecurityToken";
    public static final String ELEMENT_USERNAME_TOKEN = "UsernameToken";
    public static final String ELEMENT_SECURITY_TOKEN_REFERENCE = "SecurityTokenReference";
    public static final String ELEMENT_REFERENCE = "Reference";
    public static final String ELEMENT_KEY_IDENTIFIER = "KeyIdentifier";
    // encryption namespace element names
    public static final String ELEMENT_CONTENT = "Content";
    public static final String ELEMENT_ELEMENT = "Element";

    // security attributes
    public static final String ATTR_ROLE = "role";
    // security token attributes
    public static final String ATTR_VALUETYPE = "ValueType";
    public static final String ATTR_ENCODINGTYPE = "EncodingType";

    // Timestamp stuff
    public static final String ELEMENT_TIMESTAMP = "Timestamp";
    public static final String ELEMENT_CREATED = "Created";
    public static final String ELEMENT_EXPIRES = "Expires";

    // encoding types
    public static final String ENCODING_BASE64BINARY = "Base64Binary";

    // character set
    public static final String UTF_8 = Constants.UTF_8;

    ////////////////////////////////////////////////////////////////////
    // INTERFACE METHODS
    ////////////////////////////////////////////////////////////////////

    public abstract WSSecurityHeader createSecurityHeader(MessageConf conf, 
                                                          Document doc, Element actorName)
                throws WSSecurityException;

    public abstract void setGlobalConfiguration(WSSEGlobalConf conf);

    public abstract WSSecurityHeader[] getSecurityHeaders(Document doc)
                throws WSSecurityException;

   // ---------------------- Timestamp stuff ----------------------------------
    public abstract WSTimestampHeader createTimestampHeader(MessageConf conf, 
                                                            Document doc);

    public abstract WSTimestampHeader getTimestampHeader(Document doc);


    ////////////////////////////////////////////////////////////////////
    // PUBLIC CLASS METHODS
    ////////////////////////////////////////////////////////////////////

    // Returns current singleton WSSecurity object
    public static WSSecurity getInstance()  {
        // Double-checked locking: once an instance exists, this unsynchronized read skips the
        // lock, and the volatile field makes other threads see a fully constructed object.
        if (instance == null) {
            synchronized (WSSecurity.class) {
                // Re-checks under the lock so two threads that both passed the first test create
                // only one instance.
                if (instance == null) {
                    try{
                        Class clazz;
                        clazz = Class.forName(IMPLEMENTATION_CLASS);
                        // A missing class, a constructor exception or a failed cast all end in the
                        // catch below.
                        instance = (WSSecurity)clazz.newInstance();
                    }catch (Exception e ) {
                        // On failure the field stays null, so this call returns null and the next
                        // call attempts the load again.
                        instance = null;
                    }
                }               
            }   
        }
        return instance;
    }    

    public abstract byte[] byteArrayFromDOM(Node node);
    
    public abstract void addSecurityTokenHandler(SecurityTokenHandlerSPI handler);


    ////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    ////////////////////////////////////////////////////////////////////
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error with the same message, so callers need not
            // declare it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
