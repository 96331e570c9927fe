// Stand-in for the engine's serialization framework: the deserializers after the current one (none in the plain engine).
package org.garnetor.wasp.serialization;

public interface DeserializationChain {
}
