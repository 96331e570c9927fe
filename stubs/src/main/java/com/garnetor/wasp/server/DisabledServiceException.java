// Stand-in for the server core's error of a call to (or a WSDL of) a disabled service.
package com.garnetor.wasp.server;

public class DisabledServiceException extends Exception {
    public DisabledServiceException(String message) {
        super(message);
    }
}
