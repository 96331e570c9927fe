// Stand-in for the security core's error of a user store operation.
package org.garnetor.security.pstore;

public class UserStoreException extends RuntimeException {
    public UserStoreException(String message) {
        super(message);
    }
}
