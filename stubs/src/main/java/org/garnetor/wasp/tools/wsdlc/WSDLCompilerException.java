// Stand-in for the WSDL compiler's error.
package org.garnetor.wasp.tools.wsdlc;

public class WSDLCompilerException extends Exception {
    public WSDLCompilerException(String message) {
        super(message);
    }

    public WSDLCompilerException(String message, Throwable cause) {
        super(message, cause);
    }
}
