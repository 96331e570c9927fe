// Stand-in for the engine's exception of a SOAP fault, with the fault's string.
package org.garnetor.wasp;

import javax.xml.namespace.QName;

public class SoapFaultException extends RuntimeException {
    private String faultString;
    private QName faultCode;

    public SoapFaultException() {
    }

    public SoapFaultException(String faultString) {
        super(faultString);
        this.faultString = faultString;
    }

    /** A fault of the code and string; actor, detail, header detail and cause are not kept here. */
    public SoapFaultException(QName faultCode, String faultActor, String faultString, Object detail, Object headerDetail, Throwable cause) {
        this(faultString);
        this.faultCode = faultCode;
    }

    public String getFaultString() { return faultString; }

    public void setFaultReason(String faultString) { this.faultString = faultString; }

    public void setFaultCode(QName faultCode) { this.faultCode = faultCode; }

    public QName getFaultCode() { return faultCode; }
}
