// Stand-in for the engine's signal that a handler stopped the processing of a request.
package com.garnetor.wasp.server.adaptor;

public class XMLAdaptorStopException extends XMLAdaptorException {
    public XMLAdaptorStopException() {
        super(null);
    }
}
