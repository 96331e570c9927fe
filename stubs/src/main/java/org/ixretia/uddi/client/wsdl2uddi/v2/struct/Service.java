// Stand-in for the wsdl2uddi client's Service structure (UDDI v2): a WSDL service and the businessService it maps to (<service name namespace serviceKey>).
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.ixretia.uddi.client.v2.struct.BusinessService;
import org.w3c.dom.Element;

public class Service extends UDDIObject {
    public Service(Element element) {
        super(element);
    }

    public String getName() {
        return attribute("name");
    }

    public String getNamespace() {
        return attribute("namespace");
    }

    public String getServiceKey() {
        return attribute("serviceKey");
    }

    public BusinessService getBusinessService() {
        return wrap(child("businessService"), BusinessService::new);
    }

    public Ports getPorts() {
        return wrap(child("ports"), Ports::new);
    }
}
