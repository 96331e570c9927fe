// Stand-in for the engine's serialization framework: a serializer of SOAP encoding (rpc/encoded), which the plain
// document/literal engine does not run.
package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public interface Serializer {

    void serialize(EncodingTokenWriter handler, Object serialized, int[] structPos, SerializationContext ctx, SerializationChain chain)
            throws MessageCreatingException;

    void grabReferences(Object serialized, SerializationContext ctx, SerializationChain chain) throws MessageCreatingException;

    void init(Configurable configuration);

    String getMechanismType();
}
