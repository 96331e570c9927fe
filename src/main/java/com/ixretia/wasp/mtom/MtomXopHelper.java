/*
 * Static helpers for MTOM/XOP processing. They hold the xop:Include names and parse the useMtomXop
 * setting. They also read and clear per-call entries in the current call context's data map: the
 * "use.mtom" value, the DOING_MTOM marker and the attachment registry. Other helpers convert
 * streams to and from Base64, and read or write xop:Include tokens. containsMtom decides by
 * reflection whether a class can carry an MtomMessageAttachment and caches the answer per class.
 * The registry is expected to be stored with setMtomAttachmentRegistryToCallContext before
 * getMtomAttachmentRegistryFromCallContext is called, and removed afterward with
 * cleanMtomAttachmentRegistryFromCallContext.
 */
package com.ixretia.wasp.mtom;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.common.DefaultValuesHelper;
import com.ixretia.wasp.mtom.registry.InputMtomAttachmentRegistry;
import com.ixretia.wasp.mtom.registry.MtomAttachmentRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

import org.garnetor.util.Base64;
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

/**
 * The private constructor prevents instances, since every member is static.
 */
public final class MtomXopHelper {
    private MtomXopHelper() {
    }

    public static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";  // default xop namespace
    public static final String XOP_NS_PREFIX = "xop"; // default xop namespace prefix
    public static final String XOP_INCLUDE_LOCAL_PART = "Include";
    public static final QName XOP_INCLUDE_ELEMENT = new QName(XOP_NS, XOP_INCLUDE_LOCAL_PART);   // default <xop:Include/> element
    public static final String XOP_HREF_LOCAL_PART = "href";
    /**
     * The href attribute has no namespace, matching the empty namespace passed in
     * getXopIncludeHref and writeXopInluclude.
     */
    public static final QName XOP_INCLUDE_HREF_ATTR = new QName(XOP_HREF_LOCAL_PART);   // default <xop:Include/> reference attribute
    public static final String XOP_XML_CONTENT_TYPE = "application/xop+xml";

    /**
     * Key in the call context data map. clearCallContext removes it.
     */
    public static final String DOING_MTOM = "MtomXopHelper.doing.mtom";

    private static final String CID_SCHEME = "cid:";

    private static final String MTOM_ATTACHMENT_REGISTRY_KEY =
            "MtomXopHelper.mtom.attachment.registry.key";


    /**
     * DOING_MTOM is always removed, and "use.mtom" only when removeUseMtom is true. Without a call
     * context or data map, nothing happens.
     */
    public static void clearCallContext(boolean removeUseMtom) {
        CallContext callContext = Current.getCallContext();
        Map map = callContext != null ? callContext.getContextData() : null;

        if (map != null) {
            if (removeUseMtom) {
                map.remove("use.mtom");
            }
            map.remove(DOING_MTOM);
        }
    }


    public static final class UseMtomXopValue {
        public static final String AUTO = "auto";
        public static final String ALWAYS = "always";
        public static final String FAULTS = "always-including-faults";
        public static final String NEVER = "never";
    }

    /**
     * Matching is exact and case-sensitive. Null becomes AUTO without a warning. Any other unknown
     * value, such as "Always", becomes AUTO and logs a warning.
     */
    public static String parseUseMtomXop(String value) {
        if (value == null) {
            return UseMtomXopValue.AUTO; // auto shall be used by default
        } else if (value.equals(UseMtomXopValue.AUTO)) {
            return UseMtomXopValue.AUTO;
        } else if (value.equals(UseMtomXopValue.NEVER)) {
            return UseMtomXopValue.NEVER;
        } else if (value.equals(UseMtomXopValue.ALWAYS)) {
            return UseMtomXopValue.ALWAYS;
        } else if (value.equals(UseMtomXopValue.FAULTS)) {
            return UseMtomXopValue.FAULTS;
        } else  {
            log.warn("Unrecognized useMtomXop" +
                " configuration element value '" +
                value + "', using default");
            return UseMtomXopValue.AUTO;
        }
    }



    /**
     * A "use.mtom" entry in the call context must be a String and is normalized by
     * parseUseMtomXop. Without one, the configured default is returned unparsed.
     */
    public static String useMtom() {
        String objectFromCallContext = (String) getObjectFromCallContext("use.mtom");
        return objectFromCallContext == null
            ? DefaultValuesHelper.getInstance().getDefaultUseMtomXop()
            : parseUseMtomXop(objectFromCallContext);
    }


    /**
     * Utility for getting object from the run time call context.
     *
     * @param key Key for which value should be returned.
     * @return An object or null if there is no such object in call context.
     */
    public static Object getObjectFromCallContext(String key) {
        // Returns null instead of failing when there is no call context or it has no data map.
        if (Current.getCallContext() == null) {
            return null;
        } else if (Current.getCallContext().getContextData() == null) {
            return null;
        }

        return Current.getCallContext().getContextData().get(key);
    }

    public static String inputStreamToBase64(InputStream stream) throws IOException {
        // A null stream encodes an empty byte array.
        return new String(Base64.encode(inputStreamToByteArray(stream), false));
    }

    public static byte[] inputStreamToByteArray(InputStream stream) throws IOException {
        if (stream == null) {
            return "".getBytes();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads in 2048-byte chunks until end of stream. The stream is left open, so the caller
        // still owns it.
        byte[] buffer = new byte[2048];

        for (int read; (read = stream.read(buffer)) != -1;) {  // read from the stream
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static InputStream base64StringToInputStream(String base64) {
        // Decodes the whole string into memory and wraps the bytes in a stream.
        byte[] bs = Base64.decode(base64);
        return new ByteArrayInputStream(bs);
    }

    /**
     * Returns true if specified type is or references a MTOM-able object.
     * Implementation returns for arrays result of
     * <code>containsMtom(arrayComponentType)</code>.
     * Returns false for primitives and <code>void</code>.
     *
     * 1) for arrays it tests <code>true</code> when item-type-class-type(or extended by)
     * 2) for non-array classes it tests:
     *  a) <code>true</code> when MtomMessageAttachment (or any more-specialized)
     *  b) <code>true</code> when field of class-item-type-class-type (or
     *          more-specialized)
     *  c) <code>true</code> when return type of class-method-return-type-class-type
     *
     * @param type Class type to be examined
     * @return true - positive MTOM content determination, false otherwise
     */
    public static boolean containsMtom(Class type) {
        // Null yields false. Otherwise the first call for a class runs the search and stores the
        // answer, and later calls read it from the cache.
        if (type == null) {
            return false;
        }

        Boolean cached = (Boolean) ANALYZED_CLASSES_CACHE.get(type); // optimization
        if (cached == null) {
            Boolean result = _containsMtom(type, new LinkedList() {
                {
                    // add root class
                    this.add(type);
                }
            }) ? Boolean.TRUE : Boolean.FALSE;

            ANALYZED_CLASSES_CACHE.put(type, result);
            return result;
        }

        return cached.booleanValue();
    }

    /**
     * Depth-first search over the class itself, its array component type, the types of its public
     * fields and the return types of its public methods. list records every class visited in this
     * search, so each type is explored once and self-referencing types do not recurse forever. For
     * example, class A with a public field of type B[], where B extends MtomMessageAttachment,
     * goes A, then B[], then B, and returns true.
     */
    private static boolean _containsMtom(Class c, List list) {
        if (c == null) {
            return false;
        } else {
            list.add(c);
            // base cases
            if (c.isPrimitive()) {
                return false;
            } else if (void.class.equals(c) ||
                    Void.class.equals(c)) {
                return false;
            } else if (MtomMessageAttachment.class.isAssignableFrom(c)) {
                return true;
            }

            // array case
            if (c.isArray()) {
                // The visited list is checked before each recursive call in the array, field and
                // method steps. On a positive result the list is cleared because the search ends
                // there.
                if (!list.contains(c.getComponentType())) { // avoid of useless recursive calls
                    if (_containsMtom(c.getComponentType(), list)) { // component is MTOM-able
                        list.clear();
                        return true;
                    }
                }
            }

            // fields of the class
            Field[] fields = c.getFields();
            if (fields != null && fields.length > 0) {
                for (int i = 0; i < fields.length; i++) {
                    if (!list.contains(fields[i].getType())) {
                        if (_containsMtom(fields[i].getType(), list)) { // field type is MTOM-able
                            list.clear();
                            return true;
                        }
                    }
                }
            }

            // methods
            Method[] methods = c.getMethods();
            if (methods != null && methods.length > 0) {
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    // return type of the method
                    if (!list.contains(method.getReturnType())) {
                        if (_containsMtom(method.getReturnType(), list)) {  // return type is MTOM-able
                            list.clear();
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Matches on namespace URI and local name only, so any prefix bound to the XOP namespace is
     * accepted.
     */
    public static boolean isXopInclude(Token token) {
        return XOP_NS.equals(token.getNamespace())
                && XOP_INCLUDE_LOCAL_PART.equals(token.getLocalName());
    }

    public static String getXopIncludeHref(Token token) {
        // Reads the unqualified href attribute, which holds the "cid:" reference.
        return token.getAttributeValue("", XOP_HREF_LOCAL_PART);
    }

    /**
     * Writes an Include element in the XOP namespace with an href of "cid:" plus the content id.
     * Content id "part1" gives href "cid:part1".
     */
    public static void writeXopInluclude(TokenWriter writer, String contentId) throws IOException {
        writer.enter(XOP_NS, XOP_INCLUDE_LOCAL_PART);
        writer.writeAttribute("", XOP_HREF_LOCAL_PART, CID_SCHEME + contentId);
        writer.leave();
    }

    /**
     * If there's no attachment registry to pass, this method works as "no-op"
     *
     * @param message SOAPMessage object to obtain attachment registry from
     */
    public static void setMtomAttachmentRegistryToCallContext(SOAPMessage message) {
        // Only WaspInternalSOAPMessage carries an input registry. The method is also a no-op when
        // the registry or the call context is missing.
        if (!(message instanceof WaspInternalSOAPMessage)) {
            return;
        }
        WaspInternalSOAPMessage waspSoapMsg = (WaspInternalSOAPMessage) message;
        InputMtomAttachmentRegistry inputMtomAttachmentRegistry =
            waspSoapMsg.getInputMtomAttachmentRegistry();
        if (inputMtomAttachmentRegistry == null) {
            return;
        }
        CallContext callContext = Current.getCallContext();
        if (callContext == null) {
            return;
        }
        callContext.getContextData().put(
                MTOM_ATTACHMENT_REGISTRY_KEY, inputMtomAttachmentRegistry);
    }


    /**
     * Expects a call context and throws IllegalStateException when no registry has been stored
     * under the key.
     */
    public static MtomAttachmentRegistry getMtomAttachmentRegistryFromCallContext() {
        Object o = Current.getCallContext().getContextData().get(
                MTOM_ATTACHMENT_REGISTRY_KEY);
        if (o == null) {
            throw new IllegalStateException("No MTOM attachment registry in call context");
        }
        return (MtomAttachmentRegistry) o;
    }


    /**
     * Removes the registry stored by setMtomAttachmentRegistryToCallContext. Without a call
     * context, nothing happens.
     */
    public static void cleanMtomAttachmentRegistryFromCallContext() {
        CallContext callContext = Current.getCallContext();
        if (callContext == null) {
            return;
        }
        callContext.getContextData().remove(MTOM_ATTACHMENT_REGISTRY_KEY);
    }


    public static boolean isXopContentType(String contentType) {
        // A prefix test, so a value with parameters such as "application/xop+xml; charset=UTF-8"
        // also matches. The test is case-sensitive.
        return contentType != null && contentType.startsWith(XOP_XML_CONTENT_TYPE);
    }

    /**
     * Class keys are held weakly, so cached entries can disappear with their classes. The
     * synchronized wrapper lets concurrent callers of containsMtom share the cache.
     */
    private static final Map ANALYZED_CLASSES_CACHE = Collections.synchronizedMap(new WeakHashMap()); // optimization

    private static final Category log =
            Category.getCategory(MtomXopHelper.class.getName());
}
