// Stand-in for the UDDI v2 client's publication API (the calls the project makes).
package org.ixretia.uddi.client.v2;

import org.ixretia.uddi.InvalidParameterException;
import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.v2.struct.AuthToken;
import org.ixretia.uddi.client.v2.struct.BusinessDetail;
import org.ixretia.uddi.client.v2.struct.Get_authToken;
import org.ixretia.uddi.client.v2.struct.Get_registeredInfo;
import org.ixretia.uddi.client.v2.struct.RegisteredInfo;
import org.ixretia.uddi.client.v2.struct.Save_business;

public interface Publish {
    AuthToken get_authToken(Get_authToken body) throws UDDIException;

    RegisteredInfo get_registeredInfo(Get_registeredInfo body) throws UDDIException, InvalidParameterException;

    BusinessDetail save_business(Save_business body) throws UDDIException;
}
