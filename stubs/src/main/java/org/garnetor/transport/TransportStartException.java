// Stand-in for the server core's error of a transport that cannot start listening.
package org.garnetor.transport;

public class TransportStartException extends Exception {
    public TransportStartException(String message) { super(message); }

    public TransportStartException(String message, Throwable cause) { super(message, cause); }
}
