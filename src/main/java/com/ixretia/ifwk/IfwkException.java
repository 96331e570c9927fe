package com.ixretia.ifwk;

/** 
 * The <CODE>IfwkException</CODE> is the exception thrown by the installer framework.
 */

public class IfwkException extends Exception {
    /**
     * Constructor
     */
    public IfwkException() {
        // Fixed default message for callers that supply no text.
        super("Installer Exception");
    }
    
    /**
     * Constructor
     */
    public IfwkException(String message) {
        super(message);
    }      
}
