// Stand-in for the security core's error of a security context that has expired (the call may be made again).
package org.garnetor.security;

public class ContextExpiredException extends SecurityException {
    public ContextExpiredException(String message) { super(message); }
}
