// Stand-in for the UDDI v3 client's publication stub: publishes to the registry at the publishing URL
// (RegistryDocument); each call checks the auth token of a login.
package org.ixretia.uddi.client.v3;

import javax.xml.soap.SOAPException;
import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.base.RegistryDocument;
import org.ixretia.uddi.client.base.UDDIObject;
import org.ixretia.uddi.client.v3.struct.BusinessDetail;
import org.ixretia.uddi.client.v3.struct.BusinessEntity;
import org.ixretia.uddi.client.v3.struct.BusinessInfo;
import org.ixretia.uddi.client.v3.struct.BusinessInfoArrayList;
import org.ixretia.uddi.client.v3.struct.Get_registeredInfo;
import org.ixretia.uddi.client.v3.struct.RegisteredInfo;
import org.ixretia.uddi.client.v3.struct.Save_business;
import org.w3c.dom.Element;

public class UDDIPublishStub implements UDDI_Publication_PortType {
    private final RegistryDocument registry;

    private UDDIPublishStub(String publishingUrl) throws SOAPException {
        registry = new RegistryDocument(publishingUrl);
    }

    public static UDDI_Publication_PortType getInstance(String publishingUrl) throws SOAPException {
        return new UDDIPublishStub(publishingUrl);
    }

    /** The registry the stub publishes to (for the wsdl2uddi client). */
    public RegistryDocument getRegistry() {
        return registry;
    }

    public RegisteredInfo get_registeredInfo(Get_registeredInfo body) throws UDDIException {
        BusinessInfoArrayList list = new BusinessInfoArrayList();
        for (Element e : registry.businessesOf(registry.publisher(body.getAuthInfo()), true)) list.add(new BusinessInfo(e));
        return new RegisteredInfo(list);
    }

    public BusinessDetail save_business(Save_business body) throws UDDIException {
        String user = registry.publisher(body.getAuthInfo());
        Element detail = UDDIObject.newElement("businessDetail");
        for (BusinessEntity business : body.getBusinessEntityArrayList())
            detail.appendChild(detail.getOwnerDocument().importNode(registry.saveBusiness(business, user, true), true));
        return new BusinessDetail(detail);
    }
}
