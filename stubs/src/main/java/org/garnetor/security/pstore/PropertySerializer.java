// Stand-in for the security core's serializer of a user property: its MIME type and the value to and from bytes.
package org.garnetor.security.pstore;

public interface PropertySerializer {
    String getType();

    byte[] encode(Object value) throws UserStoreException;

    Object decode(byte[] value) throws UserStoreException;
}
