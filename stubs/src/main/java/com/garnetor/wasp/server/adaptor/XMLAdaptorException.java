// Stand-in for the engine's error of an XML adaptor phase.
package com.garnetor.wasp.server.adaptor;

public class XMLAdaptorException extends Exception {
    public XMLAdaptorException(Throwable cause) {
        super(cause);
    }
}
