// Stand-in for the engine's serialization framework: the serializers after the current one (none in the plain engine).
package org.garnetor.wasp.serialization;

public interface SerializationChain {
    /** The next serializer of the chain for the mechanism type. */
    Object getNextSerializerAs(String mechanismType);
}
