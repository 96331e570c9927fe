// Stand-in for the engine's error of a SOAP call whose parameters do not match the operation.
package com.garnetor.soap;

import org.garnetor.xmlrpc.MessageProcessingException;

public class BadArgumentsException extends MessageProcessingException {
    public BadArgumentsException(String message) {
        super(message, null);
    }
}
