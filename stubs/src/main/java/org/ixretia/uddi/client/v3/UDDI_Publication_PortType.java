// Stand-in for the UDDI v3 client's publication API (the calls the project makes).
package org.ixretia.uddi.client.v3;

import org.ixretia.uddi.InvalidParameterException;
import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.v3.struct.BusinessDetail;
import org.ixretia.uddi.client.v3.struct.Get_registeredInfo;
import org.ixretia.uddi.client.v3.struct.RegisteredInfo;
import org.ixretia.uddi.client.v3.struct.Save_business;

public interface UDDI_Publication_PortType {
    RegisteredInfo get_registeredInfo(Get_registeredInfo body) throws UDDIException, InvalidParameterException;

    BusinessDetail save_business(Save_business body) throws UDDIException;
}
