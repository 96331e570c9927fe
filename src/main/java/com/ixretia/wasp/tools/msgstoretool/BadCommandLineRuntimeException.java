package com.ixretia.wasp.tools.msgstoretool;

/**
 * The command line is wrong; main prints its message as the error.
 */
public class BadCommandLineRuntimeException extends RuntimeException {
    public BadCommandLineRuntimeException(String message) {
        super(message);
    }
}
