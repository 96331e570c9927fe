// Stand-in for the engine's WS-Addressing endpoint reference: its address.
package org.ixretia.wasp.addressing;

public class EndpointReference {
    public static final String ANONYMOUS = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";

    public String address;

    public boolean isAnonymous() {
        return address == null || ANONYMOUS.equals(address);
    }
}
