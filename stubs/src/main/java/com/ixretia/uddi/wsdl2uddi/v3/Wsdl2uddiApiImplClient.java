// Stand-in for the UDDI v3 wsdl2uddi client: maps a WSDL's services, ports, bindings and port types to UDDI
// entities of the publication stub's registry (RegistryDocument), removes them and reads them back.
package com.ixretia.uddi.wsdl2uddi.v3;

import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.base.RegistryDocument;
import org.ixretia.uddi.client.v3.UDDIPublishStub;
import org.ixretia.uddi.client.v3.UDDI_Inquiry_PortType;
import org.ixretia.uddi.client.v3.UDDI_Publication_PortType;
import org.ixretia.uddi.client.wsdl2uddi.v3.Wsdl2uddiApi;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.Get_wsdlServiceInfo;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.Publish_wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.Unpublish_wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlDetail;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlMapping;
import org.ixretia.uddi.client.wsdl2uddi.v3.struct.WsdlServiceInfos;

public class Wsdl2uddiApiImplClient implements Wsdl2uddiApi {
    private final RegistryDocument registry;

    private Wsdl2uddiApiImplClient(RegistryDocument registry) {
        this.registry = registry;
    }

    public static Wsdl2uddiApi getInstance(UDDI_Inquiry_PortType inquiry, UDDI_Publication_PortType publication) {
        return new Wsdl2uddiApiImplClient(((UDDIPublishStub) publication).getRegistry());
    }

    public WsdlDetail publish_wsdl(Publish_wsdl body) throws UDDIException {
        WsdlDetail detail = body.getWsdlDetail();
        String user = registry.publisher(body.getAuthInfo());
        return new WsdlDetail(detail.getWsdl(), new WsdlMapping(registry.publishWsdl(detail.getWsdl().getUrl(), detail.getWsdlMapping().getBusinessKey(), user, true)));
    }

    public WsdlDetail unpublish_wsdl(Unpublish_wsdl body) throws UDDIException {
        WsdlDetail detail = body.getWsdlDetail();
        String user = registry.publisher(body.getAuthInfo());
        return new WsdlDetail(detail.getWsdl(), new WsdlMapping(registry.unpublishWsdl(detail.getWsdl().getUrl(), user, true)));
    }

    public WsdlServiceInfos get_wsdlServiceInfo(Get_wsdlServiceInfo body) {
        return new WsdlServiceInfos(registry.wsdlServiceInfos(body.getWsdl().getUrl(), true));
    }
}
