package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A serializer and deserializer of a Java class to and from a schema type.
 */
public interface Serialization {
    QName getName();

    Documentation getDocumentation();

    QName getSerializedType();

    String getSerializedClass();

    String getSerializerClass();

    String getDeserializerClass();

    Configuration getConfiguration();
}
