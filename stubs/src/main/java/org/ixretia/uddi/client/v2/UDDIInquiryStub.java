// Stand-in for the UDDI v2 client's inquiry stub: asks the registry at the inquiry URL (RegistryDocument) for the
// structures of the keys; an unknown key is the registry's E_invalidKeyPassed error.
package org.ixretia.uddi.client.v2;

import javax.xml.soap.SOAPException;

import org.ixretia.uddi.client.base.RegistryDocument;
import org.ixretia.uddi.client.v2.struct.BindingDetail;
import org.ixretia.uddi.client.v2.struct.BindingTemplate;
import org.ixretia.uddi.client.v2.struct.BindingTemplateArrayList;
import org.ixretia.uddi.client.v2.struct.BusinessService;
import org.ixretia.uddi.client.v2.struct.BusinessServiceArrayList;
import org.ixretia.uddi.client.v2.struct.Get_bindingDetail;
import org.ixretia.uddi.client.v2.struct.Get_serviceDetail;
import org.ixretia.uddi.client.v2.struct.Get_tModelDetail;
import org.ixretia.uddi.client.v2.struct.ServiceDetail;
import org.ixretia.uddi.client.v2.struct.TModel;
import org.ixretia.uddi.client.v2.struct.TModelArrayList;
import org.ixretia.uddi.client.v2.struct.TModelDetail;
import org.w3c.dom.Element;

public class UDDIInquiryStub implements Inquire {
    private final RegistryDocument registry;

    private UDDIInquiryStub(String inquiryUrl) throws SOAPException {
        registry = new RegistryDocument(inquiryUrl);
    }

    public static Inquire getInstance(String inquiryUrl) throws SOAPException {
        return new UDDIInquiryStub(inquiryUrl);
    }

    private Element find(String name, String keyAttribute, String key) throws UDDIException {
        Element e = registry.find(name, keyAttribute, key);
        if (e == null) throw new UDDIException("E_invalidKeyPassed (10210): no " + name + " has the " + keyAttribute + " " + key, 10210);
        return e;
    }

    public BindingDetail get_bindingDetail(Get_bindingDetail body) throws UDDIException {
        BindingTemplateArrayList list = new BindingTemplateArrayList();
        for (String key : body.getBindingKeyArrayList()) list.add(new BindingTemplate(find("bindingTemplate", "bindingKey", key)));
        return new BindingDetail(list);
    }

    public ServiceDetail get_serviceDetail(Get_serviceDetail body) throws UDDIException {
        BusinessServiceArrayList list = new BusinessServiceArrayList();
        for (String key : body.getServiceKeyArrayList()) list.add(new BusinessService(find("businessService", "serviceKey", key)));
        return new ServiceDetail(list);
    }

    public TModelDetail get_tModelDetail(Get_tModelDetail body) throws UDDIException {
        TModelArrayList list = new TModelArrayList();
        for (String key : body.getTModelKeyArrayList()) list.add(new TModel(find("tModel", "tModelKey", key)));
        return new TModelDetail(list);
    }
}
