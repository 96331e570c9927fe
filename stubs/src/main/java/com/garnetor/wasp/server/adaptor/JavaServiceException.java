// Stand-in for the engine's error of a Java service method: the exception the service threw, as its cause.
package com.garnetor.wasp.server.adaptor;

public class JavaServiceException extends JavaAdaptorException {
    public JavaServiceException(Throwable cause) {
        super(cause);
    }
}
