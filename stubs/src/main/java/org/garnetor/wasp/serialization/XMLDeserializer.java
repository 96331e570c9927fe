// Stand-in for the engine's serialization framework: a deserializer reading a Java value from XML (document/literal).
package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

public interface XMLDeserializer {

    Object deserialize(Tokenizer handler, Token currentToken, Class expectedType, DeserializationContext context,
            DeserializationChain chain) throws MessageProcessingException;

    void init(Configurable conf);

    String getMechanismType();
}
