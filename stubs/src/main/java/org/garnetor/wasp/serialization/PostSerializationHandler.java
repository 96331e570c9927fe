// Stand-in for the serialization framework: told when a serialization context has written all of a message.
package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;

public interface PostSerializationHandler {
    void serializationFinished(SerializationContext context) throws MessageCreatingException;
}
