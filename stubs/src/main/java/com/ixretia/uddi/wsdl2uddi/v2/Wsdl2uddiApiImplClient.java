// Stand-in for the UDDI v2 wsdl2uddi client: maps a WSDL's services, ports, bindings and port types to UDDI
// entities of the publication stub's registry (RegistryDocument), removes them and reads them back.
package com.ixretia.uddi.wsdl2uddi.v2;

import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.base.RegistryDocument;
import org.ixretia.uddi.client.v2.Inquire;
import org.ixretia.uddi.client.v2.Publish;
import org.ixretia.uddi.client.v2.UDDIPublishStub;
import org.ixretia.uddi.client.wsdl2uddi.v2.Wsdl2uddiApi;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Get_wsdlServiceInfo;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Publish_wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.Unpublish_wsdl;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlDetail;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlMapping;
import org.ixretia.uddi.client.wsdl2uddi.v2.struct.WsdlServiceInfos;

public class Wsdl2uddiApiImplClient implements Wsdl2uddiApi {
    private final RegistryDocument registry;

    private Wsdl2uddiApiImplClient(RegistryDocument registry) {
        this.registry = registry;
    }

    public static Wsdl2uddiApi getInstance(Inquire inquiry, Publish publication) {
        return new Wsdl2uddiApiImplClient(((UDDIPublishStub) publication).getRegistry());
    }

    public WsdlDetail publish_wsdl(Publish_wsdl body) throws UDDIException {
        WsdlDetail detail = body.getWsdlDetail();
        String user = registry.publisher(body.getAuthInfo());
        return new WsdlDetail(detail.getWsdl(), new WsdlMapping(registry.publishWsdl(detail.getWsdl().getUrl(), detail.getWsdlMapping().getBusinessKey(), user, false)));
    }

    public WsdlDetail unpublish_wsdl(Unpublish_wsdl body) throws UDDIException {
        WsdlDetail detail = body.getWsdlDetail();
        String user = registry.publisher(body.getAuthInfo());
        return new WsdlDetail(detail.getWsdl(), new WsdlMapping(registry.unpublishWsdl(detail.getWsdl().getUrl(), user, false)));
    }

    public WsdlServiceInfos get_wsdlServiceInfo(Get_wsdlServiceInfo body) {
        return new WsdlServiceInfos(registry.wsdlServiceInfos(body.getWsdl().getUrl(), false));
    }
}
