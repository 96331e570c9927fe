// Stand-in for the engine's serialization repository (Context "org.garnetor.wasp.serialization.SerializationRepository"):
// the ids of the fault serializations that endpoints name, and the contexts of writing and reading values (one kind:
// the plain mapping's, whatever the serialization id).
package com.garnetor.wasp.serialization;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;

public class SerializationRepositoryImpl implements SerializationRepository {
    /** The id under which an endpoint uses the named fault serialization; the plain engine has one of each name. */
    public String cloneFaultSerializationID(String faultSerializationID) {
        return faultSerializationID;
    }

    public SerializationContext createSerializationContext(String serializationId, String encodingURI) {
        return new SerializationContext();
    }

    public void releaseSerializationContext(SerializationContext context) {
    }

    public DeserializationContext createDeserializationContext(String serializationId, String encodingURI) {
        return new DeserializationContext();
    }

    public void releaseDeserializationContext(DeserializationContext context) {
    }

    /** The plain engine's schemas are those of the WSDLs: no further locations. */
    public Map getNamespaceLocationMap(String serializationId, String encodingURI) {
        return new HashMap();
    }
}
