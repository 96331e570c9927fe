// Stand-in for the wsdl2uddi client's WsdlMapping structure (UDDI v2): what a WSDL maps to in the registry (<wsdlMapping businessKey>): services, bindings, port types.
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.ixretia.uddi.client.v2.struct.BusinessEntity;
import org.w3c.dom.Element;

public class WsdlMapping extends UDDIObject {
    public WsdlMapping(Element element) {
        super(element);
    }

    public WsdlMapping() {
        super("wsdlMapping");
    }

    public void setBusinessKey(String businessKey) {
        element.setAttribute("businessKey", businessKey);
    }

    public String getBusinessKey() {
        return attribute("businessKey");
    }

    public BusinessEntity getBusinessEntity() {
        return wrap(child("businessEntity"), BusinessEntity::new);
    }

    public Services getServices() {
        return wrap(child("services"), Services::new);
    }

    public Bindings getBindings() {
        return wrap(child("bindings"), Bindings::new);
    }

    public PortTypes getPortTypes() {
        return wrap(child("portTypes"), PortTypes::new);
    }
}
