// Stand-in for the UDDI v3 client's security stub: logs in to the registry at the security URL
// (RegistryDocument) with a publisher's name and password kept there.
package org.ixretia.uddi.client.v3;

import javax.xml.soap.SOAPException;
import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.base.RegistryDocument;
import org.ixretia.uddi.client.v3.struct.AuthToken;
import org.ixretia.uddi.client.v3.struct.Get_authToken;

public class UDDISecurityStub implements UDDI_Security_PortType {
    private final RegistryDocument registry;

    private UDDISecurityStub(String securityUrl) throws SOAPException {
        registry = new RegistryDocument(securityUrl);
    }

    public static UDDI_Security_PortType getInstance(String securityUrl) throws SOAPException {
        return new UDDISecurityStub(securityUrl);
    }

    public AuthToken get_authToken(Get_authToken body) throws UDDIException {
        return new AuthToken(registry.authenticate(body.getUserID(), body.getCred()));
    }
}
