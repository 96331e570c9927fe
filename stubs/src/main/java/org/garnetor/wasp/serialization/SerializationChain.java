// Stand-in for the server core's chain of serializers of one value.
package org.garnetor.wasp.serialization;

public interface SerializationChain {
    /** The next serializer of the chain for the mechanism type. */
    Object getNextSerializerAs(String mechanismType);
}
