// Stand-in for the serialization framework: told when a deserialization context has read all of a message.
package org.garnetor.wasp.serialization;

public interface PostDeserializationHandler {
    void deserializationFinished(DeserializationContext context);
}
