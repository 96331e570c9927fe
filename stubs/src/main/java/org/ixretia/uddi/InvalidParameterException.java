// Stand-in for the UDDI client's error of a request built with a wrong value (e.g. a null key).
package org.ixretia.uddi;

public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) {
        super(message);
    }
}
