package org.ixretia.wasp.admin;

/**
 * Failure of the package repository.
 */
public class PackageException extends Exception {

    public PackageException(String message) {
        super(message);
    }

    public PackageException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageException(Throwable cause) {
        super(cause);
    }

    /** The failure this one reports, or null. */
    public Throwable getRootException() {
        return getCause();
    }
}
