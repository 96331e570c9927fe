// Stand-in for the engine's serialization: the plain document/literal mapping between Java values and
// XML elements. Simple types and strings are element text, byte[] is base64 text, an array is a
// sequence of <item> children, a bean (public fields, then get/set pairs) has one child per property,
// null is xsi:nil; the project's XML Schema built-in types (xsdbuiltin) are text through toString and their
// String constructor; an MtomMessageAttachment is an xop:Include of an attachment while a reply is
// written with MTOM, else base64 text (MtomXopHelper); a MessageAttachment is base64 text in a request and a MIME
// attachment of a reply (href="cid:..."), which the client reads on demand through ClientAttachments. The same rules name the XML schema types of the generated WSDL.
// A type with a serializer (deserializer) registered in the settings (SerializationHelper) is written (read) by it:
// the project's serializers of Permission, PermissionCollection, Principal and PrincipalEntries. Read here: a
// Permission's className, name and actions, a PermissionCollection's permissions, a Principal's name (a WASPPrincipal).
// An Iterator is a sequence of <item>s, a CodeSource its location.
// A Collection or Map is a sequence of <item>s (<entry>s of <key> and <value>) whose javaType attribute names each
// value's class; a Certificate is its DER encoding, a Key its encoding with the algorithm and format attributes.
package com.garnetor.wasp.soap;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import com.garnetor.wasp.serialization.SerializationHelper;
import com.ixretia.wasp.client.ClientAttachments;
import com.ixretia.security.policy.Acl2JavaAcl;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.mtom.XmlMediaTypesHelper;
import com.ixretia.wasp.mtom.registry.OutputMtomAttachmentRegistry;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.wasp.serialization.xsdbuiltin.Duration;
import org.garnetor.wasp.serialization.xsdbuiltin.GDay;
import org.garnetor.wasp.serialization.xsdbuiltin.GMonth;
import org.garnetor.wasp.serialization.xsdbuiltin.GMonthDay;
import org.garnetor.wasp.serialization.xsdbuiltin.GYear;
import org.garnetor.wasp.serialization.xsdbuiltin.GYearMonth;
import org.garnetor.wasp.serialization.xsdbuiltin.HexBinary;
import org.garnetor.wasp.serialization.xsdbuiltin.NormalizedString;
import org.garnetor.wasp.serialization.xsdbuiltin.Time;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.garnetor.xml.Tokenizer;
import org.ixretia.security.perm.WASPPermissions;
import org.ixretia.security.policy.PrincipalEntries;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPMapping {

    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String ITEM = "item";
    /** Call context key of the OutputMtomAttachmentRegistry while a reply is written with MTOM. */
    public static final String OUTPUT_MTOM_ATTACHMENTS = "SOAPMapping.output.mtom.attachments";
    /** Call context key of the reply being written: its MessageAttachments go as MIME attachments (href="cid:..."). */
    public static final String OUTPUT_ATTACHMENTS = "SOAPMapping.output.attachments";
    /** Call context key of the ClientAttachments of a reply being read. */
    public static final String INPUT_ATTACHMENTS = "SOAPMapping.input.attachments";

    private static final Map SIMPLE = new HashMap();

    static {
        simple("boolean", new Class[] {boolean.class, Boolean.class});
        simple("byte", new Class[] {byte.class, Byte.class});
        simple("short", new Class[] {short.class, Short.class});
        simple("int", new Class[] {int.class, Integer.class});
        simple("long", new Class[] {long.class, Long.class});
        simple("float", new Class[] {float.class, Float.class});
        simple("double", new Class[] {double.class, Double.class});
        simple("string", new Class[] {char.class, Character.class, String.class});
        simple("decimal", new Class[] {BigDecimal.class});
        simple("integer", new Class[] {BigInteger.class});
        simple("dateTime", new Class[] {Date.class});
        simple("base64Binary", new Class[] {byte[].class, MtomMessageAttachment.class, org.garnetor.wasp.types.MessageAttachment.class});
        simple("anyType", new Class[] {Object.class, Element.class});
        // the project's XML Schema built-in types: written by toString, read by their String constructor
        simple("duration", new Class[] {Duration.class});
        simple("time", new Class[] {Time.class});
        simple("gYear", new Class[] {GYear.class});
        simple("gYearMonth", new Class[] {GYearMonth.class});
        simple("gMonth", new Class[] {GMonth.class});
        simple("gMonthDay", new Class[] {GMonthDay.class});
        simple("gDay", new Class[] {GDay.class});
        simple("hexBinary", new Class[] {HexBinary.class});
        simple("normalizedString", new Class[] {NormalizedString.class});
        simple("string", new Class[] {CodeSource.class});
        simple("anyType", new Class[] {Principal.class, Permission.class, PermissionCollection.class, PrincipalEntries.class, Iterator.class});
        simple("anyType", new Class[] {java.util.Collection.class, java.util.Set.class, java.util.List.class, java.util.HashSet.class,
            java.util.LinkedList.class, java.util.ArrayList.class, Map.class, HashMap.class});
        simple("base64Binary", new Class[] {java.security.cert.Certificate.class, java.security.cert.X509Certificate.class,
            java.security.Key.class, java.security.PrivateKey.class, java.security.PublicKey.class});
    }

    /** The type a value of a Collection or Map is written as (and read back by its javaType attribute). */
    private static Class valueType(Object value) {
        if (value instanceof java.util.Collection) return value instanceof java.util.Set ? java.util.HashSet.class : java.util.ArrayList.class;
        if (value instanceof Map) return HashMap.class;
        Class[] general = {java.security.cert.Certificate.class, java.security.Key.class, Principal.class, Permission.class};
        for (int i = 0; i < general.length; i++) if (general[i].isInstance(value)) return general[i];
        return value == null ? String.class : value.getClass();
    }

    private static void writeValue(SOAPElement parent, String ns, String name, Object value) throws Exception {
        Class type = valueType(value);
        write(parent, ns, name, value, type);
        ((Element) parent.getLastChild()).setAttribute("javaType", type.getName());
    }

    private static Object readValue(Element e) throws Exception {
        String type = e.getAttribute("javaType");
        return read(e, type.length() == 0 ? String.class
            : Class.forName(type, true, Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : SOAPMapping.class.getClassLoader()));
    }

    private static void simple(String xsdName, Class[] types) {
        for (int i = 0; i < types.length; i++) {
            SIMPLE.put(types[i], xsdName);
        }
    }

    /** The target namespace of a service interface and of the types it uses. */
    public static String namespace(Class type) {
        return "urn:" + type.getName();
    }

    /** The XML Schema type name of a simple Java type, or null for arrays and beans. */
    public static String simpleTypeName(Class type) {
        if (type.isEnum()) {
            return "string";
        }
        return (String) SIMPLE.get(type);
    }

    /** The schema type name of an array or bean type, in the service's namespace. */
    public static String complexTypeName(Class type) {
        if (type.isArray()) {
            Class item = type.getComponentType();
            String itemName = simpleTypeName(item);
            return "ArrayOf" + (itemName != null ? itemName : complexTypeName(item));
        }
        return type.getSimpleName();
    }

    /** The properties of a bean: its public instance fields, then its get/set pairs, by name. */
    public static List properties(Class type) {
        List properties = new ArrayList();
        Field[] fields = type.getFields();
        for (int i = 0; i < fields.length; i++) {
            int mod = fields[i].getModifiers();
            if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !Modifier.isTransient(mod)) {
                properties.add(new Property(fields[i].getName(), fields[i].getType(), fields[i], null, null));
            }
        }
        try {
            BeanInfo info = Introspector.getBeanInfo(type, Object.class);
            PropertyDescriptor[] pds = info.getPropertyDescriptors();
            for (int i = 0; i < pds.length; i++) {
                if (pds[i].getReadMethod() != null && pds[i].getWriteMethod() != null) {
                    properties.add(new Property(pds[i].getName(), pds[i].getPropertyType(), null, pds[i].getReadMethod(),
                            pds[i].getWriteMethod()));
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e.toString());
        }
        return properties;
    }

    /** One property of a bean: a public field or a get/set pair. */
    public static class Property {
        public final String name;
        public final Class type;
        private final Field field;
        private final Method getter;
        private final Method setter;

        Property(String name, Class type, Field field, Method getter, Method setter) {
            this.name = name;
            this.type = type;
            this.field = field;
            this.getter = getter;
            this.setter = setter;
        }

        Object get(Object bean) throws Exception {
            return field != null ? field.get(bean) : getter.invoke(bean);
        }

        void set(Object bean, Object value) throws Exception {
            if (field != null) {
                field.set(bean, value);
            } else {
                setter.invoke(bean, new Object[] {value});
            }
        }
    }

    /** Adds a child element named {ns}name to parent holding value, written as the given type (a DOM Element as its child). */
    public static void write(SOAPElement parent, String ns, String name, Object value, Class type) throws Exception {
        XMLSerializer serializer = value == null ? null : SerializationHelper.getXMLSerializer(type);
        if (serializer != null) {
            SerializationContext context = new SerializationContext();
            context.setCurrentMember(SerializationHelper.member(new QName(ns, name), type));
            serializer.serialize(new SOAPElementTokenWriter(parent), value, context, null);
            return;
        }
        // an element's value under a prefix: its unqualified elements are not taken into a default namespace
        SOAPElement e = parent.addChildElement(name, type == Element.class ? "m" : "", ns);
        if (value == null) {
            e.addNamespaceDeclaration("xsi", XSI);
            e.setAttributeNS(XSI, "xsi:nil", "true");
        } else if (type == Element.class) {
            copy(e, (Element) value);
        } else if (type == byte[].class) {
            e.addTextNode(Base64.getEncoder().encodeToString((byte[]) value));
        } else if (type == MtomMessageAttachment.class) {
            MtomMessageAttachment attachment = (MtomMessageAttachment) value;
            OutputMtomAttachmentRegistry out = (OutputMtomAttachmentRegistry) MtomXopHelper.getObjectFromCallContext(OUTPUT_MTOM_ATTACHMENTS);
            if (out != null) {
                SOAPElement include = e.addChildElement(MtomXopHelper.XOP_INCLUDE_LOCAL_PART, MtomXopHelper.XOP_NS_PREFIX, MtomXopHelper.XOP_NS);
                include.setAttributeNS(null, MtomXopHelper.XOP_HREF_LOCAL_PART, "cid:" + out.add(attachment));
            } else {
                e.addTextNode(MtomXopHelper.inputStreamToBase64(attachment.getInputStream()));
            }
        } else if (type == org.garnetor.wasp.types.MessageAttachment.class) {
            org.garnetor.wasp.types.MessageAttachment attachment = (org.garnetor.wasp.types.MessageAttachment) value;
            InputStream data = attachment.getData();
            SOAPMessage reply = (SOAPMessage) MtomXopHelper.getObjectFromCallContext(OUTPUT_ATTACHMENTS);
            if (reply != null) {
                String id = java.util.UUID.randomUUID() + "@wasp";
                AttachmentPart part = reply.createAttachmentPart();
                byte[] content = data == null ? new byte[0] : data.readAllBytes();
                part.setRawContentBytes(content, 0, content.length, attachment.getContentType() != null
                        ? attachment.getContentType() : "application/octet-stream");
                part.setContentId(id);
                reply.addAttachmentPart(part);
                e.setAttribute("href", "cid:" + id);
            } else {
                e.addTextNode(data == null ? "" : Base64.getEncoder().encodeToString(data.readAllBytes()));
            }
        } else if (type == CodeSource.class) {
            e.addTextNode(String.valueOf(((CodeSource) value).getLocation()));
        } else if (type == Iterator.class) {
            for (Iterator i = (Iterator) value; i.hasNext();) {
                Object item = i.next();
                write(e, ns, ITEM, item, item instanceof Principal ? Principal.class : String.class);
            }
        } else if (java.util.Collection.class.isAssignableFrom(type)) {
            e.setAttribute("collection", "true");
            for (Iterator i = ((java.util.Collection) value).iterator(); i.hasNext();) writeValue(e, ns, ITEM, i.next());
        } else if (Map.class.isAssignableFrom(type)) {
            e.setAttribute("collection", "true");
            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                SOAPElement item = e.addChildElement("entry", "", ns);
                writeValue(item, ns, "key", entry.getKey());
                writeValue(item, ns, "value", entry.getValue());
            }
        } else if (java.security.cert.Certificate.class.isAssignableFrom(type)) {
            e.setAttribute("type", ((java.security.cert.Certificate) value).getType());
            e.addTextNode(Base64.getEncoder().encodeToString(((java.security.cert.Certificate) value).getEncoded()));
        } else if (java.security.Key.class.isAssignableFrom(type)) {
            e.setAttribute("algorithm", ((java.security.Key) value).getAlgorithm());
            e.setAttribute("format", ((java.security.Key) value).getFormat());
            e.addTextNode(Base64.getEncoder().encodeToString(((java.security.Key) value).getEncoded()));
        } else if (type == Date.class) {
            e.addTextNode(Instant.ofEpochMilli(((Date) value).getTime()).toString());
        } else if (simpleTypeName(type) != null) {
            e.addTextNode(type.isEnum() ? ((Enum) value).name() : String.valueOf(value));
        } else if (type.isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                write(e, ns, ITEM, Array.get(value, i), type.getComponentType());
            }
        } else {
            List properties = properties(type);
            for (int i = 0; i < properties.size(); i++) {
                Property p = (Property) properties.get(i);
                write(e, ns, p.name, p.get(value), p.type);
            }
        }
    }

    /** Adds a copy of the DOM element src (its attributes, child elements and text) to parent. */
    private static void copy(SOAPElement parent, Element src) throws Exception {
        String ns = src.getNamespaceURI();
        SOAPElement c = parent.addChildElement(src.getLocalName() != null ? src.getLocalName() : src.getNodeName(), "", ns == null ? "" : ns);
        for (int i = 0; i < src.getAttributes().getLength(); i++) {
            Node a = src.getAttributes().item(i);
            if (!a.getNodeName().startsWith("xmlns")) c.setAttribute(a.getNodeName(), a.getNodeValue());
        }
        for (Node n = src.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) copy(c, (Element) n);
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) c.addTextNode(n.getNodeValue());
        }
    }

    /** Reads the value of element e as the given type (a DOM Element: a copy of e's first child element). */
    public static Object read(Element e, Class type) throws Exception {
        if (e != null && "true".equals(e.getAttributeNS(XSI, "nil"))) {
            return type.isPrimitive() ? read(null, type) : null;
        }
        XMLDeserializer deserializer = e == null ? null : SerializationHelper.getXMLDeserializer(type);
        if (deserializer != null) {
            Tokenizer tokenizer = new Tokenizer(e);
            DeserializationContext context = new DeserializationContext();
            context.setCurrentMember(SerializationHelper.member(new QName(e.getNamespaceURI(), e.getLocalName()), type));
            return deserializer.deserialize(tokenizer, tokenizer, type, context, null);
        }
        if (type == Element.class) {
            List content = e == null ? null : children(e);
            if (content == null || content.isEmpty()) return null;
            // a copy in a document of its own: the value outlives the message and its nodes can be moved and renamed
            org.w3c.dom.Document d = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            return d.appendChild(d.importNode((Element) content.get(0), true));
        }
        if (type.isArray() && type != byte[].class) {
            List items = children(e);
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, read((Element) items.get(i), type.getComponentType()));
            }
            return array;
        }
        if (e != null && type == Permission.class) {
            return Acl2JavaAcl.toPermission(childText(e, "className"), childText(e, "name"), childText(e, "actions"));
        }
        if (e != null && type == Principal.class) {
            return new WASPPrincipal(childText(e, "name"));
        }
        if (e != null && type == PermissionCollection.class) {
            PermissionCollection perms = new WASPPermissions();
            Permission[] items = (Permission[]) read(child(e, "permissions"), Permission[].class);
            for (int i = 0; i < items.length; i++) perms.add(items[i]);
            return perms;
        }
        if (e != null && type == Iterator.class) {
            List items = children(e);
            List values = new ArrayList();
            for (int i = 0; i < items.size(); i++) values.add(read((Element) items.get(i), String.class));
            return values.iterator();
        }
        if (e != null && (java.util.Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type))) {
            Object result = !type.isInterface() ? type.getDeclaredConstructor().newInstance()
                : type == java.util.Set.class ? new java.util.HashSet() : Map.class == type ? new HashMap() : new ArrayList();
            List items = children(e);
            for (int i = 0; i < items.size(); i++) {
                Element item = (Element) items.get(i);
                if (result instanceof Map) ((Map) result).put(readValue((Element) children(item).get(0)), readValue((Element) children(item).get(1)));
                else ((java.util.Collection) result).add(readValue(item));
            }
            return result;
        }
        if (e != null && java.security.cert.Certificate.class.isAssignableFrom(type)) {
            return java.security.cert.CertificateFactory.getInstance(e.getAttribute("type").length() == 0 ? "X.509" : e.getAttribute("type"))
                .generateCertificate(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(e.getTextContent().trim())));
        }
        if (e != null && java.security.Key.class.isAssignableFrom(type)) {
            byte[] encoded = Base64.getMimeDecoder().decode(e.getTextContent().trim());
            java.security.KeyFactory factory = java.security.KeyFactory.getInstance(e.getAttribute("algorithm"));
            return "X.509".equals(e.getAttribute("format")) ? (Object) factory.generatePublic(new java.security.spec.X509EncodedKeySpec(encoded))
                : factory.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(encoded));
        }
        if (e != null && simpleTypeName(type) == null) {
            Object bean = type.getDeclaredConstructor().newInstance();
            List properties = properties(type);
            List children = children(e);
            for (int i = 0; i < children.size(); i++) {
                Element child = (Element) children.get(i);
                for (int j = 0; j < properties.size(); j++) {
                    Property p = (Property) properties.get(j);
                    if (p.name.equals(child.getLocalName())) {
                        p.set(bean, read(child, p.type));
                    }
                }
            }
            return bean;
        }
        if (e != null && type == MtomMessageAttachment.class) {
            List include = children(e);
            if (!include.isEmpty() && MtomXopHelper.isXopInclude(new Tokenizer((Element) include.get(0)))) {
                return MtomXopHelper.getMtomAttachmentRegistryFromCallContext()
                        .getAttachment(MtomXopHelper.getXopIncludeHref(new Tokenizer((Element) include.get(0))));
            }
            // inline base64: the content type is the element's xmlmime description attribute, if any
            String contentType = new XmlMediaTypesHelper().getXmlMimeDescriptionAttributeValue(new Tokenizer(e));
            return new MtomMessageAttachment(MtomXopHelper.base64StringToInputStream(e.getTextContent().trim()),
                    contentType != null ? contentType : "application/octet-stream");
        }
        if (e != null && type == org.garnetor.wasp.types.MessageAttachment.class && e.hasAttribute("href")) {
            // an attachment of the reply, read when its data is asked for
            return ((ClientAttachments) MtomXopHelper.getObjectFromCallContext(INPUT_ATTACHMENTS)).newMessageAttachmentImpl(e.getAttribute("href"));
        }
        String text = e == null ? null : e.getTextContent();
        if (type.isPrimitive() && text == null) {
            text = type == boolean.class ? "false" : type == char.class ? "\0" : "0";
        }
        return parse(text, type);
    }

    private static Object parse(String text, Class type) throws Exception {
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (text == null) {
            return null;
        }
        text = text.trim();
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.equals("true") || text.equals("1"));
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(text);
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(text);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        }
        if (type == char.class || type == Character.class) {
            return Character.valueOf(text.length() > 0 ? text.charAt(0) : '\0');
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == BigInteger.class) {
            return new BigInteger(text);
        }
        if (type == CodeSource.class) {
            return text.length() == 0 ? null : new CodeSource(new java.net.URL(text), (java.security.cert.Certificate[]) null);
        }
        if (type == Date.class) {
            return new Date(OffsetDateTime.parse(text).toInstant().toEpochMilli());
        }
        if (type == byte[].class) {
            return Base64.getMimeDecoder().decode(text);
        }
        if (type == org.garnetor.wasp.types.MessageAttachment.class) {
            org.garnetor.wasp.types.MessageAttachment a = new org.garnetor.wasp.types.MessageAttachment();
            a.setData(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(text)));
            return a;
        }
        if (type.isEnum()) {
            return Enum.valueOf(type, text);
        }
        if (type.getPackage() == Duration.class.getPackage()) {
            try {
                return type.getConstructor(new Class[] {String.class}).newInstance(new Object[] {text});
            } catch (InvocationTargetException e) {
                throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
            }
        }
        throw new IllegalArgumentException("Cannot read " + type.getName());
    }

    /** The first child element of e of the local name, or null. */
    private static Element child(Element e, String localName) {
        List children = children(e);
        for (int i = 0; i < children.size(); i++) {
            if (localName.equals(((Element) children.get(i)).getLocalName())) return (Element) children.get(i);
        }
        return null;
    }

    /** The text of e's child of the local name; null where it is missing or nil. */
    private static String childText(Element e, String localName) {
        Element c = child(e, localName);
        return c == null || "true".equals(c.getAttributeNS(XSI, "nil")) ? null : c.getTextContent();
    }

    /** The child elements of e, in order. */
    public static List children(Element e) {
        List children = new ArrayList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add(n);
            }
        }
        return children;
    }
}
