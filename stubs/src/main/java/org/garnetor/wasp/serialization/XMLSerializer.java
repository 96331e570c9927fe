// Stand-in for the engine's serialization framework: a serializer writing a Java value as XML (document/literal).
package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;

public interface XMLSerializer {

    void serialize(TokenWriter writer, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException;

    void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException;

    void init(Configurable conf);

    String getMechanismType();
}
