// Stand-in for the engine's exception of a SOAP fault, with the fault's string.
package org.garnetor.wasp;

public class SoapFaultException extends RuntimeException {
    private String faultString;

    public SoapFaultException() {
    }

    public SoapFaultException(String faultString) {
        super(faultString);
        this.faultString = faultString;
    }

    public String getFaultString() { return faultString; }
}
