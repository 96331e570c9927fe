// Stand-in for the UDDI v3 client's inquiry port type (the get_xxDetail calls the project makes).
package org.ixretia.uddi.client.v3;

import org.ixretia.uddi.InvalidParameterException;
import org.ixretia.uddi.client.v3.struct.BindingDetail;
import org.ixretia.uddi.client.v3.struct.Get_bindingDetail;
import org.ixretia.uddi.client.v3.struct.Get_serviceDetail;
import org.ixretia.uddi.client.v3.struct.Get_tModelDetail;
import org.ixretia.uddi.client.v3.struct.ServiceDetail;
import org.ixretia.uddi.client.v3.struct.TModelDetail;

public interface UDDI_Inquiry_PortType {
    BindingDetail get_bindingDetail(Get_bindingDetail body) throws UDDIException, InvalidParameterException;

    ServiceDetail get_serviceDetail(Get_serviceDetail body) throws UDDIException, InvalidParameterException;

    TModelDetail get_tModelDetail(Get_tModelDetail body) throws UDDIException, InvalidParameterException;
}
