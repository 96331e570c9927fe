// Stand-in for the security core's error of a key store operation.
package org.garnetor.security.pstore;

public class KeyStoreException extends Exception {
    public KeyStoreException(String message) {
        super(message);
    }
}
