package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A serializer and deserializer of an exception to and from a SOAP fault.
 */
public interface FaultSerialization {
    QName getName();

    Documentation getDocumentation();

    String getFaultActor();

    QName getFaultCode();

    QName getFaultDetail();

    String getSerializedExceptionClass();

    String getSerializerClass();

    String getDeserializerClass();

    Configuration getConfiguration();
}
