// Stand-in for the security core's encoded user property handed to a UserStoreSource: the key and the value as the
// property's serializer encodes it.
package org.garnetor.security.pstore;

public class PropertyEntry {
    public String key;
    public byte[] value;

    public PropertyEntry(String key, byte[] value) {
        this.key = key;
        this.value = value;
    }
}
