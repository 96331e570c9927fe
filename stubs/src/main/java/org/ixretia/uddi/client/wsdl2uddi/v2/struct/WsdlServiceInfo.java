// Stand-in for the wsdl2uddi client's WsdlServiceInfo structure (UDDI v2): a published WSDL service (<wsdlServiceInfo name namespace serviceKey>).
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class WsdlServiceInfo extends UDDIObject {
    public WsdlServiceInfo(Element element) {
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

    public PortInfoArrayList getPortInfoArrayList() {
        return list(new PortInfoArrayList(), element, "portInfo", PortInfo::new);
    }
}
