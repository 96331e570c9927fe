/*
 * Carries a WS-Security fault code alongside a runtime exception. Public constructors fall back to
 * "wsse:InvalidSecurity" when no code is given. Static instances provide one shared exception per
 * standard fault code.
 */
package org.ixretia.wasp.security.ws;

import org.garnetor.security.util.RuntimeWrappedException;

/**
 * exception class for runtime exceptions when processing WS-Security .
 */
public class WSSecurityException extends RuntimeWrappedException {
    private String faultCode;

    /** getter for fault code */
    public String getFaultCode() {
        return faultCode;
    }

    /**
     * Used only for the shared constants; it sets the fault code and passes no message to the
     * superclass.
     */
    private WSSecurityException(String faultCode) {
        this.faultCode = faultCode;
    }

    public WSSecurityException(String faultCode, String message) {
        super(message);
        this.faultCode = faultCode;
        // A null code becomes "wsse:InvalidSecurity", so callers passing null get the generic
        // fault.
        if (this.faultCode == null) {
            this.faultCode = "wsse:InvalidSecurity";
        }
    }

    public WSSecurityException(Throwable nested) {
        // Only nested.toString() is given to the superclass as the message.
        super(nested.toString());
        this.faultCode = "wsse:InvalidSecurity";
    }

    public WSSecurityException(String message, Throwable nested) {
        super(message, nested);
        this.faultCode = "wsse:InvalidSecurity";
    }

    /**
     * Shared instances thrown repeatedly, e.g. SecurityTokenSPI throws INVALID_SECURITY_TOKEN on
     * parse failure.
     */
    public final static WSSecurityException UNSUPPORTED_SECURITY_TOKEN = new WSSecurityException("wsse:UnsupportedSecurityToken");
    public final static WSSecurityException INVALID_SECURITY = new WSSecurityException("wsse:InvalidSecurity");
    public final static WSSecurityException FAILED_AUTHENTICATION = new WSSecurityException("wsse:FailedAuthentication");
    public final static WSSecurityException FAILED_CHECK = new WSSecurityException("wsse:FailedCheck");
    public final static WSSecurityException INVALID_SECURITY_TOKEN = new WSSecurityException("wsse:InvalidSecurityToken");
    public final static WSSecurityException SECURITY_TOKEN_UNAVAILABLE = new WSSecurityException("wsse:SecurityTokenUnavailable");
    public final static WSSecurityException UNSUPPORTED_ALGORITHM = new WSSecurityException("wsse:UnsupportedAlgorithm");
}
