// Stand-in for the server core's context of the serialization of one message.
package org.garnetor.wasp.serialization;

public interface SerializationContext {
}
