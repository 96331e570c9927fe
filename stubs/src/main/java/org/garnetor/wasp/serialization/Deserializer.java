// Stand-in for the engine's serialization framework: a deserializer of SOAP encoding (rpc/encoded), which the plain
// document/literal engine does not run.
package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public interface Deserializer {

    String MECHANISM_TYPE = "ixretia:encser/1.0";

    Object deserialize(EncodingTokenizer handler, Class expectedType, DeserializationContext ctx, DeserializationChain chain)
            throws MessageProcessingException;

    void init(Configurable configuration);

    String getMechanismType();
}
