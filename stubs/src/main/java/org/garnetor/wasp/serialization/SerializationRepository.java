// Stand-in for the engine's serialization repository (Context "org.garnetor.wasp.serialization.SerializationRepository"):
// the contexts of writing and reading a message under a serialization id and encoding.
package org.garnetor.wasp.serialization;

import java.util.Map;

public interface SerializationRepository {

    SerializationContext createSerializationContext(String serializationId, String encodingURI);

    void releaseSerializationContext(SerializationContext context);

    DeserializationContext createDeserializationContext(String serializationId, String encodingURI);

    void releaseDeserializationContext(DeserializationContext context);

    /** Schema locations by namespace, for parsing the schemas of that serialization. */
    Map getNamespaceLocationMap(String serializationId, String encodingURI);
}
