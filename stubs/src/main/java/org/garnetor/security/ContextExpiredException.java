// Stand-in for the security core's error of a security context that has expired or is not available.
package org.garnetor.security;

public class ContextExpiredException extends RuntimeException {
    public ContextExpiredException(String reason) {
        super(reason);
    }
}
