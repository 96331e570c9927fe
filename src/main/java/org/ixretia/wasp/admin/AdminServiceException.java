/*
 * A checked exception for failed management service calls; its constructors match those of
 * Exception, so a cause can be wrapped with or without a message.
 */
package org.ixretia.wasp.admin;

/**
 * Failure of a management service call.
 */
public class AdminServiceException extends Exception {

    public AdminServiceException() {
    }

    public AdminServiceException(String message) {
        super(message);
    }

    public AdminServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdminServiceException(Throwable cause) {
        super(cause);
    }
}
