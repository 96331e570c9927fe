// Stand-in for the engine's error of an incoming message that can't be read as SOAP (UnsupportedMediaTypeException).
package com.garnetor.soap;

public class UnsupportedMediaTypeException extends Exception {
    public UnsupportedMediaTypeException() {
    }

    public UnsupportedMediaTypeException(String message) {
        super(message);
    }
}
