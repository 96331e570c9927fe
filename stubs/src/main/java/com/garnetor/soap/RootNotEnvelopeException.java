// Stand-in for the engine's error of an incoming message that can't be read as SOAP (RootNotEnvelopeException).
package com.garnetor.soap;

public class RootNotEnvelopeException extends Exception {
    public RootNotEnvelopeException() {
    }

    public RootNotEnvelopeException(String message) {
        super(message);
    }
}
