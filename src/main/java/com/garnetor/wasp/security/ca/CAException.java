/*
 * Checked error raised when the CA cannot issue or update a certificate.
 */
package com.garnetor.wasp.security.ca;

public class CAException extends Exception {

    public CAException() {
        super();
    }

    public CAException(String reason) {
        super(reason);
    }
}
