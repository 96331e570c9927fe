// Stand-in for the UDDI v2 client's publication stub: publishes to the registry at the publishing URL
// (RegistryDocument); each call checks the auth token of a login.
package org.ixretia.uddi.client.v2;

import javax.xml.soap.SOAPException;
import org.ixretia.uddi.client.UDDIException;
import org.ixretia.uddi.client.base.RegistryDocument;
import org.ixretia.uddi.client.base.UDDIObject;
import org.ixretia.uddi.client.v2.struct.AuthToken;
import org.ixretia.uddi.client.v2.struct.BusinessDetail;
import org.ixretia.uddi.client.v2.struct.BusinessEntity;
import org.ixretia.uddi.client.v2.struct.BusinessInfo;
import org.ixretia.uddi.client.v2.struct.BusinessInfoArrayList;
import org.ixretia.uddi.client.v2.struct.Get_authToken;
import org.ixretia.uddi.client.v2.struct.Get_registeredInfo;
import org.ixretia.uddi.client.v2.struct.RegisteredInfo;
import org.ixretia.uddi.client.v2.struct.Save_business;
import org.w3c.dom.Element;

public class UDDIPublishStub implements Publish {
    private final RegistryDocument registry;

    private UDDIPublishStub(String publishingUrl) throws SOAPException {
        registry = new RegistryDocument(publishingUrl);
    }

    public static Publish getInstance(String publishingUrl) throws SOAPException {
        return new UDDIPublishStub(publishingUrl);
    }

    /** The registry the stub publishes to (for the wsdl2uddi client). */
    public RegistryDocument getRegistry() {
        return registry;
    }

    public AuthToken get_authToken(Get_authToken body) throws UDDIException {
        return new AuthToken(registry.authenticate(body.getUserID(), body.getCred()));
    }

    public RegisteredInfo get_registeredInfo(Get_registeredInfo body) throws UDDIException {
        BusinessInfoArrayList list = new BusinessInfoArrayList();
        for (Element e : registry.businessesOf(registry.publisher(body.getAuthInfo()), false)) list.add(new BusinessInfo(e));
        return new RegisteredInfo(list);
    }

    public BusinessDetail save_business(Save_business body) throws UDDIException {
        String user = registry.publisher(body.getAuthInfo());
        Element detail = UDDIObject.newElement("businessDetail");
        for (BusinessEntity business : body.getBusinessEntityArrayList())
            detail.appendChild(detail.getOwnerDocument().importNode(registry.saveBusiness(business, user, false), true));
        return new BusinessDetail(detail);
    }
}
