// Stand-in for the engine's WS-Addressing endpoint reference: its address (and the WSDL port it names).
package org.ixretia.wasp.addressing;

public class EndpointReference {
    public static final String ANONYMOUS = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";

    public String address;

    /** The port type, service and port of the WSDL the reference points into, where known. */
    public javax.xml.namespace.QName portType;
    public javax.xml.namespace.QName serviceName;
    public String portName;

    public EndpointReference() {
    }

    public EndpointReference(String address, javax.xml.namespace.QName portType, javax.xml.namespace.QName serviceName, String portName) {
        this.address = address;
        this.portType = portType;
        this.serviceName = serviceName;
        this.portName = portName;
    }

    public boolean isAnonymous() {
        return address == null || ANONYMOUS.equals(address);
    }
}
