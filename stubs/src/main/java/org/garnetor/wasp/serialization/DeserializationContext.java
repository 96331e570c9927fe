// Stand-in for the engine's serialization framework: the context of reading one value.
package org.garnetor.wasp.serialization;

public class DeserializationContext extends SchemaContext {
}
