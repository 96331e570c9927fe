// Stand-in for the server core's internal error exception.
package org.garnetor.wasp;

public class WaspInternalException extends Exception {
    public WaspInternalException(String message) { super(message); }

    public WaspInternalException(String message, Throwable cause) { super(message, cause); }

    public WaspInternalException(Throwable cause) { super(cause); }
}
