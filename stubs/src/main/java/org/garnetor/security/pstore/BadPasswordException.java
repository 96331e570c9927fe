// Stand-in for the security core's error of a protected store that cannot be opened.
package org.garnetor.security.pstore;

public class BadPasswordException extends Exception {
    public BadPasswordException(String message) {
        super(message);
    }
}
