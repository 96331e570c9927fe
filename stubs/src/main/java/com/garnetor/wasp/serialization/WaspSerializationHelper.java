// Stand-in for the engine's serialization helper: the serialized properties of a bean class, and values (parameters,
// results, holders) written and read through the plain mapping (SOAPMapping); SOAP encoding is not served.
package com.garnetor.wasp.serialization;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import com.garnetor.wasp.soap.SOAPElementTokenWriter;
import com.garnetor.wasp.soap.SOAPMapping;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WaspSerializationHelper {
    /** Name to Field (public instance fields) or PropertyDescriptor (properties with a getter and a setter). */
    public static Map getProperties(Class type) throws IntrospectionException {
        Map properties = new LinkedHashMap();
        Field[] fields = type.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (!Modifier.isStatic(fields[i].getModifiers())) properties.put(fields[i].getName(), fields[i]);
        }
        PropertyDescriptor[] descriptors = Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].getReadMethod() != null && descriptors[i].getWriteMethod() != null)
                properties.put(descriptors[i].getName(), descriptors[i]);
        }
        return properties;
    }

    /** Reads the element the tokenizer stands on (or the next one) as the class and leaves the tokenizer on its END. */
    public static Object deserialize(Tokenizer tokenizer, Class type, DeserializationContext context, Type schemaType, Member element)
            throws MessageProcessingException {
        return SerializationHelper.deserialize(tokenizer, null, type, context);
    }

    public static Object deserialize(EncodingTokenizer tokenizer, Class type, DeserializationContext context, Type schemaType, Member element)
            throws MessageProcessingException {
        return SerializationHelper.deserialize(tokenizer, type, context);
    }

    /** Reads the element as the holder's value class into the holder's value. */
    public static void deserializeHolder(Tokenizer tokenizer, Object holder, DeserializationContext context, Type schemaType, Member element)
            throws MessageProcessingException {
        Object value = deserialize(tokenizer, JaxRPC.getHolderValueClass(holder), context, schemaType, element);
        try {
            holder.getClass().getField("value").set(holder, value);
        } catch (ReflectiveOperationException e) {
            throw new MessageProcessingException(e);
        }
    }

    public static void deserializeHolder(EncodingTokenizer tokenizer, Object holder, DeserializationContext context, Type schemaType, Member element)
            throws MessageProcessingException {
        SerializationHelper.deserialize(tokenizer, JaxRPC.getHolderValueClass(holder), context);
    }

    /** Records the value as one written by reference (SOAP encoding's multi-references). */
    public static void grabReferences(Object value, SerializationContext context, Member element, Type schemaType, QName name) {
        if (value != null) context.registerReference(value, schemaType);
    }

    /** Writes a parameter (or the result) as the element of the name. */
    public static void writeParam(TokenWriter writer, Object value, SOAPMethodInfo.PartInfo part, SerializationContext context,
                                  QName typeName, QName elementName, boolean polymorphic) throws MessageCreatingException, java.io.IOException {
        writeObject(writer, value, context, part.outSchemaElement, part.outSchemaType, elementName);
    }

    public static void writeParam(EncodingTokenWriter writer, Object value, SOAPMethodInfo.PartInfo part, SerializationContext context,
                                  QName typeName, QName elementName, boolean polymorphic) throws MessageCreatingException {
        SerializationHelper.serialize(writer, value, typeName, context);
    }

    /** Writes the value as the element of the name, as the plain mapping writes it. */
    public static void writeObject(TokenWriter writer, Object value, SerializationContext context, Member element, Type schemaType,
                                   QName name) throws MessageCreatingException, java.io.IOException {
        Class type = value == null ? String.class : value.getClass();
        try {
            if (writer instanceof SOAPElementTokenWriter) {
                SOAPMapping.write(((SOAPElementTokenWriter) writer).getElement(), name.getNamespaceURI(), name.getLocalPart(), value, type);
                return;
            }
            SOAPElement holder = SOAPFactory.newInstance().createElement("holder");
            SOAPMapping.write(holder, name.getNamespaceURI(), name.getLocalPart(), value, type);
            for (Node n = holder.getFirstChild(); n != null; n = n.getNextSibling()) copy(n, writer);
        } catch (MessageCreatingException | java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    public static void writeObject(EncodingTokenWriter writer, Object value, SerializationContext context, Member element, Type schemaType,
                                   QName name) throws MessageCreatingException {
        SerializationHelper.serialize(writer, value, null, context);
    }

    private static void copy(Node node, TokenWriter writer) throws java.io.IOException {
        if (node.getNodeType() == Node.TEXT_NODE) {
            writer.writeContent(node.getNodeValue());
            return;
        }
        if (!(node instanceof Element)) return;
        writer.enter(node.getNamespaceURI(), node.getLocalName());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()))
                writer.writeAttribute(a.getNamespaceURI(), a.getLocalName(), a.getNodeValue());
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) copy(c, writer);
        writer.leave();
    }

    /** The mapping file of a service class (the resource "<class name>.xmap" beside it), or null. */
    public static Element getMappingFile(Class serviceClass) {
        java.io.InputStream in = serviceClass.getResourceAsStream(serviceClass.getSimpleName() + ".xmap");
        if (in == null) return null;
        try (java.io.InputStream stream = in) {
            javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(stream).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mapping file of " + serviceClass.getName(), e);
        }
    }

    /** The Java name of an XML name: characters a Java identifier can't hold become '_'. */
    public static String mapElementName(String name) {
        StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            b.append(i == 0 ? (Character.isJavaIdentifierStart(c) ? c : '_') : (Character.isJavaIdentifierPart(c) ? c : '_'));
        }
        return b.toString();
    }
}
