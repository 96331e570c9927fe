// Stand-in for the engine's serialization helper. It keeps the serializers that the settings register for Java types
// (<serializer name="java type"> and <deserializer name="java type"> entries of wasp/conf: <className>, and
// <schemaType> "{namespace}name", a type of the engine's schema security.xsd), and serves the serializers: the xsi:type
// of the element written, and the values inside it, written and read by the plain mapping (SOAPMapping) or by the
// serializers registered for their types. SOAP encoding (rpc/encoded) is not served by the plain engine.
package com.garnetor.wasp.serialization;

import com.garnetor.wasp.soap.SOAPElementTokenWriter;
import com.garnetor.wasp.soap.SOAPMapping;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class SerializationHelper {

    /** A <serializer> or <deserializer> entry. */
    public interface SerializerConfig {
        String getClassName();

        String getSchemaType();
    }

    private static Object loadedFor;
    private static Map serializers;
    private static Map deserializers;
    private static Schema schema;

    /** The registered serializers of the current settings: Java type to {instance, schema type}. */
    private static synchronized void load() {
        Object configurator = Context.getInstance("org.garnetor.config.IConfigurator");
        if (serializers != null && loadedFor == configurator) return;
        try {
            if (schema == null) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                SchemaParser parser = new SchemaParser();
                parser.parse(f.newDocumentBuilder().parse(SerializationHelper.class.getResourceAsStream("security.xsd")).getDocumentElement());
                schema = parser.getSchema();
            }
            serializers = entries("serializer");
            deserializers = entries("deserializer");
            loadedFor = Context.getInstance("org.garnetor.config.IConfigurator");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the serializers: " + e, e);
        }
    }

    private static Map entries(String kind) throws Exception {
        Map map = new HashMap();
        Configurable[] entries = Configurator.getTopEntries(kind);
        for (int i = 0; i < entries.length; i++) {
            SerializerConfig c = (SerializerConfig) entries[i].narrow(SerializerConfig.class);
            Object instance = Class.forName(c.getClassName()).getDeclaredConstructor().newInstance();
            Type type = c.getSchemaType() == null ? null : schema.getType(QName.valueOf(c.getSchemaType()));
            if (instance instanceof XMLSerializer) ((XMLSerializer) instance).init(entries[i]);
            else ((XMLDeserializer) instance).init(entries[i]);
            map.put(Class.forName(entries[i].getName()), new Object[] {instance, type});
        }
        return map;
    }

    /** The serializer registered for the Java type, or null. */
    public static XMLSerializer getXMLSerializer(Class type) {
        load();
        Object[] entry = (Object[]) serializers.get(type);
        return entry == null ? null : (XMLSerializer) entry[0];
    }

    /** The deserializer registered for the Java type, or null. */
    public static XMLDeserializer getXMLDeserializer(Class type) {
        load();
        Object[] entry = (Object[]) deserializers.get(type);
        return entry == null ? null : (XMLDeserializer) entry[0];
    }

    /** The member a registered serializer or deserializer of the Java type writes or reads under the name. */
    public static Member member(QName name, Class type) {
        load();
        Object[] entry = (Object[]) serializers.get(type);
        if (entry == null) entry = (Object[]) deserializers.get(type);
        return new Member(name, entry == null ? null : (Type) entry[1]);
    }

    /** Gives the element written now the xsi:type of the schema type. */
    public static void writeXsiType(TokenWriter writer, QName type) throws Exception {
        javax.xml.soap.SOAPElement e = ((SOAPElementTokenWriter) writer).getElement();
        e.addNamespaceDeclaration("xsi", SOAPMapping.XSI);
        e.addNamespaceDeclaration("sec", type.getNamespaceURI());
        e.setAttributeNS(SOAPMapping.XSI, "xsi:type", "sec:" + type.getLocalPart());
    }

    /** Writes the value as the current member of the context, and moves to the next member. */
    public static void serialize(TokenWriter writer, Object value, SerializationContext context) throws MessageCreatingException {
        Member member = context.getCurrentMember();
        try {
            SOAPMapping.write(((SOAPElementTokenWriter) writer).getElement(), member.getName().getNamespaceURI(),
                    member.getName().getLocalPart(), value, value == null ? String.class : value.getClass());
        } catch (MessageCreatingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
        context.nextSchemaConstruct();
    }

    /** Reads the next element of the tokenizer as the type, leaves the tokenizer on its END and moves to the next member. */
    public static Object deserialize(Tokenizer tokenizer, Token token, Class type, DeserializationContext context)
            throws MessageProcessingException {
        try {
            while (tokenizer.getToken() != Tokenizer.START) {
                if (tokenizer.next() == Tokenizer.EOF) throw new MessageProcessingException("No element of " + type.getName(), null);
            }
            Object value = SOAPMapping.read(tokenizer.getCurrentElement(), type);
            tokenizer.skipElement();
            context.nextSchemaConstruct();
            return value;
        } catch (MessageProcessingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    /** The id attribute of the element (a multi-reference's id), or null. */
    public static String getId(Token token) {
        return token.getAttributeValue("", "id");
    }

    /** Moves to the next element's START or an END (passing attributes and text) and returns the state. */
    public static byte nextNonWhitespace(Tokenizer tokenizer) throws MessageProcessingException {
        try {
            byte state;
            do {
                state = tokenizer.next();
            } while (state == Tokenizer.ATTRIBUTE || state == Tokenizer.CONTENT);
            return state;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    public static void serialize(EncodingTokenWriter writer, Object value, QName type, SerializationContext context)
            throws MessageCreatingException {
        throw new MessageCreatingException("SOAP encoding is not served by the plain document/literal engine");
    }

    public static Object deserialize(EncodingTokenizer tokenizer, Class type, DeserializationContext context)
            throws MessageProcessingException {
        throw new MessageProcessingException("SOAP encoding is not served by the plain document/literal engine", null);
    }
}
