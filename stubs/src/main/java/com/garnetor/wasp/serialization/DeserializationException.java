// Stand-in for the engine's error of a value that could not be read from XML.
package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageProcessingException;

public class DeserializationException extends MessageProcessingException {
    public DeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
