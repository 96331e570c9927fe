// Stand-in for the engine's error of writing a message.
package org.garnetor.xmlrpc;

public class MessageCreatingException extends Exception {
    public MessageCreatingException(String message) {
        super(message);
    }

    public MessageCreatingException(Throwable cause) {
        super(cause);
    }

    public MessageCreatingException(String message, Throwable cause) {
        super(message, cause);
    }
}
