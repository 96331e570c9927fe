// Stand-in for the UDDI v3 client's error: the registry's dispositionReport (error code and text).
package org.ixretia.uddi.client.v3;

public class UDDIException extends org.ixretia.uddi.client.UDDIException {
    public UDDIException(String message, int errno) {
        super(message, errno);
    }
}
