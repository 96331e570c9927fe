/*
 * Builds the SOAP 1.1 or 1.2 fault body for an exception thrown by a service method and installs
 * it as the response body. startFault unwraps the throwable and calls createSerializationContext,
 * which picks the fault part, schema type and encoding and stores them in the fields partInfo,
 * schemaType and currentEncodingURI. startFault then writes the Fault start elements, lets
 * prepareSerialization pick the object to write, and serializes it encoded or literal into the
 * detail element. The recorded tokens become a tokenizer set as the body content. Each call
 * overwrites these shared fields, so the steps must run in this order.
 */
package com.ixretia.wasp.server.adaptor;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.MultirefHandler;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.util.WrappedException;
import org.garnetor.wasp.serialization.PostSerializationHandler;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.ElementFinalizingTokenizerWrapper;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.soap.FirstElementSkippingTokenizer;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;

/**
 * Holds fixed configuration from the constructor plus per-fault state that startFault rebuilds on
 * every call.
 */
class FaultSerializationHelper {
    private String encodingId;
    private String encodingURI;
    private String serializationId;
    private Schema schema;
    private SOAPMethodInfo methodInfo;
    private SerializationRepository serializationRepository;
    private Type schemaType;
    /**
     * Set by every call to the two-argument createSerializationContext, so it holds the encoding
     * of the last context created, even one later released; it decides the encodingStyle attribute
     * and encoded versus literal output.
     */
    private String currentEncodingURI;
    /**
     * Fault part chosen for the current exception; set by createSerializationContext, by
     * findFaultPartWithBaseClass, or built in startFault.
     */
    private SOAPMethodInfo.FaultPartInfo partInfo;
    private boolean useConfigEncoding;
    private boolean doMultirefs;
    private static final String className = "com.ixretia.wasp.server.adaptor.FaultSerializationHelper";
    private static final Category dbg = Category.getCategory(className);
    private EncodingRepository encodingRepository;

    public FaultSerializationHelper(SerializationRepository serializationRepository,
                                    EncodingRepository encodingRepository,
                                    SOAPMethodInfo methodInfo,
                                    Schema schema,
                                    String serializationId,
                                    String encodingId,
                                    String encodingURI,
                                    boolean useConfigEncoding,
                                    boolean doMultirefs) {
        this.serializationId = serializationId;
        this.encodingId = encodingId;
        this.serializationRepository = serializationRepository;
        this.schema = schema;
        this.encodingURI = encodingURI;
        this.methodInfo = methodInfo;
        this.useConfigEncoding = useConfigEncoding;
        this.doMultirefs = doMultirefs;
        this.encodingRepository = encodingRepository;
    }

    /**
     * A missing flag in the call context counts as not active.
     */
    public static boolean mtomActive() {
        Boolean mtom = (Boolean)MtomXopHelper.getObjectFromCallContext("MtomXopHelper.doing.mtom");
        return(mtom!=null && mtom.booleanValue() );
    }

    public boolean startFault(JavaInvoker javaInvoker, CurrentImpl.ThreadLocals threadLocals,
                              SOAPMessageContext msgContext,
                              ServiceEndpointImpl serviceEndpoint, Throwable t) throws
            SOAPException,
            MessageCreatingException,
            NoSuchEncodingException, SchemaException, InvocationTargetException, NoSuchMethodException, IntrospectionException, IllegalAccessException {


        // Only one wrapping level is removed, so the fault describes the exception the user code
        // threw rather than the reflection or wrapper layer.
        t = getUserException(t);

        // Returning false writes nothing and leaves the message untouched.
        if (t instanceof SOAPFaultException) {
            return false;
        }

        String exceptionClassName = t.getClass().getName();
        WaspInternalSOAPMessage message = (WaspInternalSOAPMessage) msgContext.getMessage();
        boolean soap12 = message.getXMLProtocol().equals("soap12");
        // The UDDI encoding is passed to setEnvelopePrefixes and also suppresses the encodingStyle
        // attribute below.
        boolean uddi = "UDDIClientEncoding".equals(encodingId);
        SerializationContext serCtx = createSerializationContext(exceptionClassName);


        // Null means the part is bound through the java-mapping prefix or no schema type exists;
        // createSerializationContext has already released any context it made.
        if (serCtx == null) {
            return false;
        }

        // Clears earlier references so only those grabbed for this fault are written out in
        // serializeEncoded.
        serCtx.clearMultirefs();

        try {
            // partInfo is null only when no declared part matched the exception's schema type
            // exactly, so base types are tried next.
            if (partInfo == null) {
                findFaultPartWithBaseClass();
            }

            // When no part matches, one is built from the type itself, e.g. a type whose local
            // name is MyFault gives a part and element named MyFault. Its use value 1 is not 0, so
            // it goes literal unless currentEncodingURI is set.
            if (partInfo == null) {
                QName typeName = schemaType.getName();
                if (typeName == null) {
                    throw new RuntimeException("Internal error! Name of type is null!");
                }
                Member element = new Member(typeName, schemaType);
                partInfo = new SOAPMethodInfo.FaultPartInfo(typeName.getLocalPart(), schemaType, element, currentEncodingURI, 1);

            }
            javaInvoker.setEnvelopePrefixes(serviceEndpoint, message, schema, uddi);
            if (mtomActive()) {
               message.setAttachmentType("multipart/related");
            }
            SOAPEnvelope env = message.getSOAPPart().getEnvelope();
            // Records tokens in memory; they are replayed into the body once the whole fault is
            // written.
            XMLWriterReader writer = new XMLWriterReader();
            // Opens a padding element carrying the envelope's prefixes, so the fault reuses them;
            // FirstElementSkippingTokenizer later drops this element.
            setPrefixesOnWriter(writer, env);
            if (soap12) {
                writeFaultStart12(writer, env, t);
            } else {
                writeFaultStart11(writer, env, t);
            }

            // The writer is now inside the detail element, so this SOAP 1.1 attribute lands on
            // detail.
            if (!soap12 && currentEncodingURI != null && !uddi) {
                writer.writeAttribute("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle",
                                      currentEncodingURI);
            }

            Object fault = prepareSerialization(t, partInfo);
            // Use 0 or any current encoding URI selects encoded output; otherwise the part is
            // written literally.
            if (currentEncodingURI != null || partInfo.getUse() == 0) {
                serializeEncoded(serCtx, partInfo, fault, writer, soap12);
            } else {
                serializeLiteral(serCtx, partInfo, fault, writer);
            }
            // Both serializers have already closed detail and Fault; this leave closes the padding
            // element.
            writer.leave();
            SOAPBody body = env.getBody();
            // Skipping the padding element makes Fault the first token the body sees; finalizing
            // wrappers are stacked for the body and then the envelope.
            Tokenizer tokenizer = new ElementFinalizingTokenizerWrapper(
                    new ElementFinalizingTokenizerWrapper(
                    new FirstElementSkippingTokenizer(writer,false,true),body),env);
            // Advances to the first token before the body takes the tokenizer.
            tokenizer.next();
            ((SOAPElementContent) body).setContent(tokenizer);
            message.startProcessing();
            return true;
        } catch (IOException e) {
            throw new RuntimeWrappedException(e);
        } catch (TokenizerException e) {
            throw new RuntimeWrappedException(e);
        } finally {
            // Runs on success and on every exception, so the context is released exactly once here
            // rather than in the serializers.
            serializationRepository.releaseSerializationContext(serCtx);
        }
    }

    /**
     * Tries each declared fault part in array order and walks the exception type's base chain for
     * each, so the first part whose type is the exception type or an ancestor wins. Example: type
     * C extends B extends A with parts [A, B] picks A, even though B is closer. Leaves partInfo
     * null if nothing matches.
     */
    private void findFaultPartWithBaseClass() {
        SOAPMethodInfo.FaultPartInfo[] faultParts = methodInfo.faultsInfo.getFaultParts();
        for (int i = 0; i < faultParts.length; i++) {
            SOAPMethodInfo.FaultPartInfo curInfo = faultParts[i];
            Type schema = curInfo.getSchemaType();
            for (Type senderType = schemaType; senderType != null; senderType = senderType.getBaseType()) {
                if (senderType.equals(schema)) {
                    partInfo = curInfo;
                    return;
                }
            }
        }
    }

    private static Object[] EMPTY_PARAMS = new Object[0];

    /**
     * Returns the exception itself unless the part type is array-like or has the kind bit checked
     * below; then it tries to return one of the exception's properties instead.
     */
    private Object prepareSerialization(Throwable t, SOAPMethodInfo.FaultPartInfo partInfo)
            throws InvocationTargetException, IllegalAccessException, IntrospectionException {
        // A part without a schema type serializes a null object.
        Type spartType = partInfo.getSchemaType();
        if (spartType == null) {
            return null;
        }
        Class exClass = t.getClass();
        // Types with bit 0x10 set in their kind, and plain or MS-style array types, are written
        // from a property value rather than the whole exception.
        if ((spartType.getKind() & 0x10) > 0
                || XMLSchemaUtil.isArray(spartType) || XMLSchemaUtil.isMSArray(spartType)) {
            Map propertyMap = WaspSerializationHelper.getProperties(exClass);
            // First tries the property named after the part, decapitalized, e.g. part FaultInfo
            // looks up faultInfo.
            Object obj = getObject(t, propertyMap,
                    Introspector.decapitalize(partInfo.getName()));

            if (obj != null) {
                return obj;
            } else {
                String name = null;
                Member element = partInfo.getElement();
                if (element != null) {
                    name = element.getName().getLocalPart();
                }
                // The type's local name is tried only when no element name was found.
                if (name == null) {
                    QName qName = spartType.getName();
                    if (qName != null) {
                        name = qName.getLocalPart();
                    }
                    obj = getObject(t, propertyMap, name);
                    if (obj != null) {
                        return obj;
                    }
                }
                // Last resort: any readable property of the exception.
                obj = getObject(t, propertyMap);
                if (obj != null)
                    return obj;
            }
        }
        // Simple types, and complex ones with no non-null property, fall back to the throwable
        // itself.
        return t;
    }

    /**
     * Keeps the last PropertyDescriptor met while iterating the map values, skipping Field
     * entries, and returns its getter's result; returns null if the map holds no descriptor.
     */
    private Object getObject(Object t, Map propertyMap) throws InvocationTargetException, IllegalAccessException {
        PropertyDescriptor prop = null;
        for (Iterator i = propertyMap.values().iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof PropertyDescriptor)
                {
                    prop = (PropertyDescriptor) o;
                }
            }

            if (prop != null) {
                return prop.getReadMethod().invoke(t, EMPTY_PARAMS);
            } else
                return null;

    }

    /**
     * A missing key returns null; a found entry is read by the overload below.
     */
    private Object getObject(Object t, Map propertyMap, String name) throws InvocationTargetException, IllegalAccessException {
        Object obj;
        obj = propertyMap.get(name);
        if (obj != null) {
            return getObject(t, obj);
        } else
            return null;
    }

    /**
     * Map values are either bean descriptors, read through their getter, or fields, read directly.
     */
    private Object getObject(Object t, Object prop) throws InvocationTargetException, IllegalAccessException {
        if (prop instanceof PropertyDescriptor) {
            return ((PropertyDescriptor) prop).getReadMethod().invoke(t, EMPTY_PARAMS);
        } else
            return ((Field) prop).get(t);
    }

    private Throwable getUserException(Throwable t) {
        if (t instanceof InvocationTargetException) {
            return ((InvocationTargetException) t).getTargetException();
        } else if (t instanceof RuntimeWrappedException) {
            return ((RuntimeWrappedException) t).getRootException();
        } else if (t instanceof WrappedException) {
            return ((WrappedException) t).getRootException();
        } else
            return t;
    }

    /**
     * The schema's own mapping from class name is tried first, then the context's Java-to-schema
     * mapping; null if neither knows the class.
     */
    private Type getSchemaType(SerializationContext serCtx, Schema schema, String exceptionClassName) throws SchemaException {
        Type exceptionSchemaType = schema.getSchemaType(exceptionClassName);
        if (exceptionSchemaType != null) {
            return exceptionSchemaType;
        } else {
            QName exceptionSchemaTypeName = serCtx.getSchemaType(exceptionClassName);
            if (exceptionSchemaTypeName != null) {
                exceptionSchemaType = serCtx.getSchemaType(exceptionSchemaTypeName);
            }
            return exceptionSchemaType;
        }
    }

    /**
     * Returns a context with the schema set, or null when no fault body should be written. A part
     * found directly by class name uses its own encoding. Otherwise a first context, chosen from
     * configuration or from the declared fault encodings, is used to find the schema type. It is
     * kept only when backupNeeded is true; otherwise it is replaced by one using the part's
     * encoding. Example: two declared encodings and a matching part with encoding X gives a
     * null-encoding context for the lookup, then a new context with X.
     */
    private SerializationContext createSerializationContext(String exceptionClassName) throws SchemaException {
        // True means the first context's encoding is kept once a matching part is found.
        boolean backupNeeded = true;
        SerializationContext serCtx;
        partInfo = methodInfo.faultsInfo.getFaultPart(exceptionClassName);
        if (partInfo != null) {
            backupNeeded = false;
            String name = partInfo.getName();
            // Parts named with this prefix are not written here; returning null makes startFault
            // return false.
            if (name != null && name.startsWith("garnetor-java-mapping.")) {
                return null;
            }
            serCtx = createSerializationContext(serializationId, partInfo.getEncodingURI());
            schemaType = partInfo.getSchemaType();
            serCtx.setSchema(schema, true);
            return serCtx;
        }

        if (useConfigEncoding) {
            serCtx = createSerializationContext(serializationId, encodingURI);
            backupNeeded = true;
        } else {
            Set encodings = methodInfo.faultsInfo.getEncodings();
            // One declared encoding is trusted outright; none or several fall back to no encoding.
            switch (encodings.size()) {
            case 0:
                serCtx = createSerializationContext(serializationId, null);
                break;
            case 1:
                String encoding = (String) encodings.iterator().next();
                serCtx = createSerializationContext(serializationId, encoding);
                backupNeeded = false;
                break;
            default:
                serCtx = createSerializationContext(serializationId, null);
                backupNeeded = false;
            }
        }
        // Failing lookups release the context before returning null, so callers never release it.
        schemaType = getSchemaType(serCtx, schema, exceptionClassName);
        if (schemaType == null) {
            dbg.debug("No schema type found for: javaType=" + exceptionClassName);
            serializationRepository.releaseSerializationContext(serCtx);
            return null;
        }
        // No exact part: a fresh context with the configured encoding is returned and partInfo
        // stays null for the base-class search in startFault.
        partInfo = methodInfo.faultsInfo.getFaultPart(schemaType);
        if (partInfo == null) {
            serializationRepository.releaseSerializationContext(serCtx);
            serCtx = createSerializationContext(serializationId, encodingURI);
            serCtx.setSchema(schema, true);
            return serCtx;
        }
        String name = partInfo.getName();
        if (name != null && name.startsWith("garnetor-java-mapping.")) {
            serializationRepository.releaseSerializationContext(serCtx);
            return null;
        }
        if (backupNeeded) {
            serCtx.setSchema(schema, true);
            return serCtx;
        }

        serializationRepository.releaseSerializationContext(serCtx);
        serCtx = createSerializationContext(serializationId, partInfo.getEncodingURI());
        serCtx.setSchema(schema, true);
        return serCtx;
    }


    /**
     * Every context creation goes through here so currentEncodingURI matches the latest context.
     */
    private SerializationContext createSerializationContext(String serializationId, String encodingURI) {
        currentEncodingURI = encodingURI;
        return serializationRepository.createSerializationContext(serializationId, encodingURI);
    }

    /**
     * Grabs shared references first when multirefs are on, then writes the object under the part's
     * element name, or namespace plus part name if there is no element.
     */
    private void serializeLiteral(SerializationContext serCtx, SOAPMethodInfo.FaultPartInfo faultPartInfo,
                                  Object exceptionObject, TokenWriter writer)
            throws MessageCreatingException, IOException {

        if (doMultirefs) {
            WaspSerializationHelper.grabReferences(exceptionObject,
                    serCtx,
                    faultPartInfo.getElement(),
                    faultPartInfo.getType(),
                    new QName(faultPartInfo.getNamespaceURI(), faultPartInfo.getName()));
        }
        QName elementName;
        Member element = faultPartInfo.getElement();
        if (element != null) {
            elementName = element.getName();
        } else {
            elementName = new QName(faultPartInfo.getNamespaceURI(), faultPartInfo.getName());
        }

        WaspSerializationHelper.writeObject(writer,
                exceptionObject,
                serCtx,
                faultPartInfo.getElement(),
                faultPartInfo.getType(),
                elementName);
        // Post-serialization handlers run before the elements are closed, while the writer is
        // still inside detail.
        for (Iterator it = serCtx.getPostSerializationHandlers(); it.hasNext();) {
            ((PostSerializationHandler) it.next()).serializationFinished(serCtx);
        }
        // The caller releases the context once serialization is done.

        writer.leave();
        // These two leaves close detail and Fault, both opened by writeFaultStart.
        writer.leave();

    }

    /**
     * The encoding writer is looked up with the configured encodingId and encodingURI.
     * multirefsInline receives the SOAP 1.2 flag from startFault, so 1.2 faults keep references
     * inline.
     */
    private void serializeEncoded(SerializationContext serCtx,
                                  SOAPMethodInfo.FaultPartInfo faultPartInfo,
                                  Object exceptionObject,
                                  TokenWriter writer,
                                  boolean multirefsInline)
            throws MessageCreatingException, NoSuchEncodingException, IOException {

        if (doMultirefs) {
            WaspSerializationHelper.grabReferences(exceptionObject,
                    serCtx,
                    faultPartInfo.getElement(),
                    faultPartInfo.getType(),
                    new QName(faultPartInfo.getNamespaceURI(), faultPartInfo.getName()));
        }
        EncodingTokenWriter encWriter = encodingRepository.getEncodingTokenWriter(encodingId, encodingURI);
        encWriter.setTokenWriter(writer);
        if (multirefsInline) {
            serCtx.setMultirefsInline(true);
        }
        QName name = new QName(faultPartInfo.getNamespaceURI(), faultPartInfo.getName());
        WaspSerializationHelper.writeObject(encWriter,
                exceptionObject,
                serCtx,
                faultPartInfo.getElement(),
                faultPartInfo.getType(),
                name);

        // Detail and Fault are closed before writing multirefs, so outlying references become
        // siblings of Fault inside the padding element.
        writer.leave();
        writer.leave();

        // Only references that received an id are written, each as an element named reference with
        // its recorded schema type.
        if (doMultirefs && !serCtx.isMultirefsInline()) {
            for (Iterator i = ((MultirefHandler) serCtx).getReferencesIterator(); i.hasNext(); ) {
                serCtx.setSerializingMultirefs(true);
                MultirefHandler.MultirefHolder holder = (MultirefHandler.MultirefHolder) i.next();
                if (holder.id != null) {
                    SchemaContext.State state = serCtx.putSchemaConstruct(new Member(new QName(null, "reference"), holder.schemaType, true));
                    SerializationHelper.serialize(encWriter, holder.value, null, serCtx);
                    serCtx.leave(state);
                }
            }
        }
    }

    /**
     * Leaves the padding element open; startFault closes it after the fault is written.
     */
    private void setPrefixesOnWriter(XMLWriterReader writer, SOAPEnvelope env) {
        writer.enter("paddingNamespace123", "PADDING");
        Iterator it = env.getNamespacePrefixes();
        while (it.hasNext()) {
            String prefix = (String) it.next();
            writer.setPrefixForNamespace(prefix, env.getNamespaceURI(prefix));
        }
    }

    /**
     * Writes the Fault, code and reason elements and ends inside an open detail element, leaving
     * detail and Fault open for the serializers. The code text uses the writer's prefix for the
     * server code namespace, e.g. prefix soapenv gives soapenv:Server, and no prefix gives Server.
     */
    private void writeFaultStart(TokenWriter writer, SOAPEnvelope env, Throwable t,
                                 QName faultCodeName, QName serverCodeName,
                                 QName faultStringName, QName detailName,
                                 boolean soap12) {
        try {
            writer.enter(env.getElementName().getURI(), "Fault");
            String prefix = writer.getPrefixForNamespace(serverCodeName.getNamespaceURI());
            String codeQName;
            if (prefix != null && prefix.length() > 0) {
                codeQName = prefix + ":";
            } else {
                codeQName = "";
            }
            writer.enter(faultCodeName.getNamespaceURI(), faultCodeName.getLocalPart());
            // SOAP 1.2 wraps the code in Value and the reason in Text with xml:lang en; SOAP 1.1
            // writes the text directly.
            if (soap12) {
                writer.enter(faultCodeName.getNamespaceURI(), "Value");
            }
            writer.writeContent(codeQName + serverCodeName.getLocalPart());
            if (soap12) {
                writer.leave();
            }
            writer.leave();
            writer.enter(faultStringName.getNamespaceURI(), faultStringName.getLocalPart());
            if (soap12) {
                writer.enter(faultStringName.getNamespaceURI(), "Text");
                writer.writeXmlAttribute("lang", "en");
            }
            String message = t.getMessage();
            // Class.toString adds a class prefix, e.g. class com.example.MyFault:bad input; a null
            // message gives an empty tail after the colon.
            writer.writeContent(t.getClass() + ":" +((message==null)?"":message));
            if (soap12) {
                writer.leave();
            }
            writer.leave();
            writer.enter(detailName.getNamespaceURI(), detailName.getLocalPart());
        } catch (IOException e) {
            throw new RuntimeWrappedException(t);
        } catch (IllegalStateException e) {
            throw new RuntimeWrappedException(t);
        }
    }
    /**
     * SOAP 1.1 fault children are unqualified; only the Server code is in the envelope namespace.
     */
    private static final QName FAULT_CODE_NAME11 = new QName(null, "faultcode");
    private static final QName SERVER_FAULT_CODE11 = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server");
    private static final QName FAULT_STRING_NAME11 = new QName(null, "faultstring");
    private static final QName DETAIL_NAME11 = new QName(null, "detail");

    private void writeFaultStart11(TokenWriter writer, SOAPEnvelope env, Throwable t) {
        writeFaultStart(writer, env, t, FAULT_CODE_NAME11, SERVER_FAULT_CODE11, FAULT_STRING_NAME11, DETAIL_NAME11, false);
    }

    /**
     * SOAP 1.2 fault children are in the SOAP 1.2 envelope namespace.
     */
    private static final QName FAULT_CODE_NAME12 = new QName(Namespaces.SOAP12_ENV_NS, "Code");
    private static final QName SERVER_FAULT_CODE12 = Constants.RECEIVER_FAULT_CODE_12;
    private static final QName FAULT_STRING_NAME12 = new QName(Namespaces.SOAP12_ENV_NS, "Reason");
    private static final QName DETAIL_NAME12 = new QName(Namespaces.SOAP12_ENV_NS, "Detail");

    private void writeFaultStart12(TokenWriter writer, SOAPEnvelope env, Throwable t) {
        writeFaultStart(writer, env, t, FAULT_CODE_NAME12, SERVER_FAULT_CODE12, FAULT_STRING_NAME12, DETAIL_NAME12, true);

    }
}
