// Stand-in for the server core's error of creating (serializing) a message.
package org.garnetor.xmlrpc;

public class MessageCreatingException extends Exception {
    public MessageCreatingException(String message) {
        super(message);
    }

    public MessageCreatingException(Throwable cause) {
        super(cause);
    }
}
