// Stand-in for the engine's error of an incoming message whose root element is not a SOAP Envelope.
package com.garnetor.soap;

import javax.xml.namespace.QName;

public class RootNotEnvelopeException extends Exception {
    public RootNotEnvelopeException() {
    }

    /** The root element found instead of the Envelope. */
    public RootNotEnvelopeException(QName root) {
        super("The root element " + root + " is not a SOAP Envelope");
    }
}
