// Stand-in for the UDDI v3 client's security API (login).
package org.ixretia.uddi.client.v3;

import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.v3.struct.AuthToken;
import org.ixretia.uddi.client.v3.struct.Get_authToken;

public interface UDDI_Security_PortType {
    AuthToken get_authToken(Get_authToken body) throws UDDIException;
}
