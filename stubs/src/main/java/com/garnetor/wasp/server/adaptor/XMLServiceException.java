// Stand-in for the engine's error of an XML service (XMLService or JAXM listener) that failed.
package com.garnetor.wasp.server.adaptor;

public class XMLServiceException extends XMLAdaptorException {
    public XMLServiceException(Throwable cause) {
        super(cause);
    }
}
