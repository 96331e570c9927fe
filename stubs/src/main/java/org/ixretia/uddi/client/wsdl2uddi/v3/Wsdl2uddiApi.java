// Stand-in for the UDDI v3 wsdl2uddi client's API: publishing WSDLs to a UDDI registry.
package org.ixretia.uddi.client.wsdl2uddi.v3;

import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.Get_wsdlServiceInfo;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.Publish_wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.Unpublish_wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlServiceInfos;

public interface Wsdl2uddiApi {
    WsdlDetail publish_wsdl(Publish_wsdl body) throws UDDIException;

    WsdlDetail unpublish_wsdl(Unpublish_wsdl body) throws UDDIException;

    WsdlServiceInfos get_wsdlServiceInfo(Get_wsdlServiceInfo body) throws UDDIException;
}
