// Stand-in for the engine's serialization repository (Context "org.garnetor.wasp.serialization.SerializationRepository"):
// the ids of the fault serializations that endpoints name.
package com.garnetor.wasp.serialization;

public class SerializationRepositoryImpl {
    /** The id under which an endpoint uses the named fault serialization; the plain engine has one of each name. */
    public String cloneFaultSerializationID(String faultSerializationID) {
        return faultSerializationID;
    }
}
