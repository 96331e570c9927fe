/*
 * Checked error from the certificate database, which CAImpl turns into CAException.
 */
package com.garnetor.wasp.security.ca;

public class DBException extends Exception {

    public DBException() {
        super();
    }

    public DBException(String reason) {
        super(reason);
    }
}
