// Stand-in for the engine's error of its Java adaptor: a call that could not be read, dispatched or answered.
package com.garnetor.wasp.server.adaptor;

public class JavaAdaptorException extends Exception {
    public JavaAdaptorException(String message, Throwable cause) {
        super(message, cause);
    }

    public JavaAdaptorException(Throwable cause) {
        super(cause);
    }
}
