// Stand-in for the server core's fault of an XML-RPC message, over the SAAJ fault of the body.
package org.garnetor.xmlrpc;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import com.ixretia.wasp.soap.util.SAAJUtils;

public class Fault {
    private final SOAPFault fault;
    private boolean faultStringSet;

    public Fault(SOAPFault fault) {
        this.fault = fault;
    }

    public void setFaultCode(QName code) {
        try {
            fault.setFaultCode(SAAJUtils.qNameToString(fault, code));
        } catch (SOAPException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** True once a fault string was set (a new SAAJ fault holds a placeholder). */
    public boolean isFaultStringSet() {
        return faultStringSet;
    }

    public void setFaultString(String text) {
        try {
            fault.setFaultString(text);
            faultStringSet = true;
        } catch (SOAPException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The detail element, made when there is none. */
    public Detail getDetail() throws SOAPException {
        return fault.getDetail() != null ? fault.getDetail() : fault.addDetail();
    }
}
