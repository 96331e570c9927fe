package org.garnetor.wasp.serialization.xsdbuiltin;

/**
 * A lexical string that is not valid for its XML Schema built-in type.
 */
public class InvalidFormatException extends Exception {

    public InvalidFormatException(String message) {
        super(message);
    }
}
