// Stand-in for the server core's serializer of Java values to XML tokens, one link of a serialization chain.
package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;

public interface XMLSerializer {
    void init(Configurable config);

    /** Writes the value; the chain gives the serializers that follow. */
    void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next)
            throws MessageCreatingException;

    /** Notes the values the value refers to before it is written. */
    void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException;

    /** The serialization mechanism the serializer belongs to. */
    String getMechanismType();
}
