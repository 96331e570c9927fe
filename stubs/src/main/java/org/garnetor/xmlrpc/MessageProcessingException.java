// Stand-in for the server core's error of processing a message.
package org.garnetor.xmlrpc;

public class MessageProcessingException extends Exception {
    public MessageProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageProcessingException(String message) {
        super(message);
    }

    public MessageProcessingException(Throwable cause) {
        super(cause);
    }
}
