// Stand-in for the engine's error of an incoming message that can't be read as SOAP (VersionMismatchException).
package com.garnetor.soap;

public class VersionMismatchException extends Exception {
    public VersionMismatchException() {
    }

    public VersionMismatchException(String message) {
        super(message);
    }
}
