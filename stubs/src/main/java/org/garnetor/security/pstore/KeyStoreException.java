// Stand-in for the security core's error of a key store that cannot be read or has no such entry.
package org.garnetor.security.pstore;

public class KeyStoreException extends java.security.KeyStoreException {
    public KeyStoreException(String message) {
        super(message);
    }
}
