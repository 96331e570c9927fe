package org.ixretia.wasp.dd;

/**
 * A deployment descriptor that can not be read or resolved.
 */
public class DeploymentException extends Exception {
    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
