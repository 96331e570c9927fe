package org.garnetor.xml.security;

/**
 * An XML Signature cannot be created or read.
 */
public class SignatureException extends Exception {

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
