// Stand-in for the UDDI client's error of either version: the registry's dispositionReport, its text and its
// error number (e.g. 10110 E_authTokenExpired, 10150 E_unknownUser, 10210 E_invalidKeyPassed).
package org.ixretia.uddi.client;

public class UDDIException extends Exception {
    private final int errno;

    public UDDIException(String message, int errno) {
        super(message);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
