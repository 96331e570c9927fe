/*
 * Serializer in a serialization chain that wraps an object's XML in an extra element when the
 * object has a registered wsu id. serialize looks the object up in the static dataMap. If it is
 * present, serialize opens the wrapper element with the id as its "id" attribute, delegates to the
 * next serializer of the same mechanism type, then closes the element. Unmapped objects are passed
 * straight through. All serialization runs while holding the lock on dataMap.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.util.HashMap;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;

public class WSSecSerializer implements XMLSerializer {
    static Class wsSecSerializerClass;

    private final static Category log =
                  Category.getCategory((wsSecSerializerClass == null ?
                  (wsSecSerializerClass = classForName("com.ixretia.wasp.security.ws.impl.WSSecSerializer")) : wsSecSerializerClass).getName());
    
    /**
     * Maps objects to wsu id strings; static, so it is shared by every instance and guarded by
     * synchronizing on itself.
     */
    private static HashMap dataMap = new HashMap();

    public void init(Configurable config){

    }


    public void serialize(TokenWriter dataWriter, Object data,
                          SerializationContext context, SerializationChain next)
            throws MessageCreatingException {

        // The lock is held through the whole nested serialization, so concurrent serialize calls
        // on any instance run one at a time.
        synchronized (dataMap) {
            try {
                // containsKey is checked separately from get so that a key mapped to null is
                // rejected instead of being treated as absent.
                boolean inDataMap = dataMap.containsKey(data);

                if (inDataMap) {
                    String wsuId = (String)dataMap.get(data);


                    if (wsuId == null) {
                        throw new MessageCreatingException("WsuId message serializer fails because of null wsuId");
                    }

                    // The element is entered before delegating so the delegate's output nests
                    // inside it; the matching leave below runs only when this enter did.
                    dataWriter.enter(WSUID_ELEMENT_NAMESPACE, WSUID_ELEMENT_LOCALNAME);
                    dataWriter.writeAttribute(WSUID_ATTR_ID_NAMESPACE, WSUID_ATTR_ID_LOCALNAME, wsuId);

                }
                // Delegates to the next serializer registered under the same mechanism type that
                // getMechanismType reports.
                XMLSerializer serializer = (XMLSerializer) next.getNextSerializerAs("ixretia:xmlser/1.0");

                serializer.serialize(dataWriter, data, context, next);

                if (inDataMap) {
                    dataWriter.leave();
                }


            }
            catch (IOException e) {
                throw new MessageCreatingException(e);
            }
        }
    }

    /**
     * Collects no references.
     */
    public void grabReferences(Object data, SerializationContext context,
                               SerializationChain next)
            throws MessageCreatingException {
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    public static final String WSUID_ELEMENT_LOCALNAME =
            "security-wsu-id-sadklfjakl34432423";

    /**
     * A null namespace leaves both the wrapper element and its id attribute unqualified.
     */
    public static final String WSUID_ELEMENT_NAMESPACE = null;

    public static final String WSUID_ATTR_ID_LOCALNAME = "id";
    public static final String WSUID_ATTR_ID_NAMESPACE =
            WSUID_ELEMENT_NAMESPACE;
}
