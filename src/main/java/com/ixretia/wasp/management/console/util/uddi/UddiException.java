/*
 * Unchecked exception carrying a console error code from UddiErrorCodes in errno, plus an optional
 * separate registry error number in uddiErrno.
 */
package com.ixretia.wasp.management.console.util.uddi;

import java.io.Serializable;

public class UddiException
    extends RuntimeException implements Serializable {
    /**
     * Stays 0 (E_SUCCESS) only with the no-argument constructor; the message-only constructor sets
     * E_FATAL_ERROR.
     */
    public int errno;
    /**
     * Set only by the three-argument constructor; otherwise 0.
     */
    public int uddiErrno = 0;

    public UddiException(){}

    public UddiException(String message) {
        super(message);
        this.errno = UddiErrorCodes.E_FATAL_ERROR;
    }
    public UddiException(String message, int errno) {
        super(message);
        this.errno = errno;
    }

    public UddiException(String message, int errno, int uddiErrno) {
        super(message);
        this.errno = errno;
        this.uddiErrno = uddiErrno;
    }
}
