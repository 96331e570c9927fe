// Stand-in for the engine's serialization framework: the context of writing one value.
package org.garnetor.wasp.serialization;

import java.util.IdentityHashMap;
import java.util.Map;

import org.garnetor.xml.schema.Type;

public class SerializationContext extends SchemaContext {
    private final Map references = new IdentityHashMap();

    /** Records a value written by reference (SOAP encoding) with its schema type. */
    public void registerReference(Object value, Type type) {
        references.put(value, type);
    }
}
