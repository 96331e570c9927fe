// Stand-in for the UDDI client's BindingTemplate structure (UDDI v2): a binding of a service (<bindingTemplate bindingKey serviceKey>; the key of the service around it when the attribute is absent).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class BindingTemplate extends UDDIObject {
    public BindingTemplate(Element element) {
        super(element);
    }

    public String getServiceKey() {
        return element.hasAttribute("serviceKey") ? attribute("serviceKey") : ((Element) element.getParentNode().getParentNode()).getAttribute("serviceKey");
    }

    public AccessPoint getAccessPoint() {
        return wrap(child("accessPoint"), AccessPoint::new);
    }

    public HostingRedirector getHostingRedirector() {
        return wrap(child("hostingRedirector"), HostingRedirector::new);
    }

    public TModelInstanceInfoArrayList getTModelInstanceInfoArrayList() {
        return list(new TModelInstanceInfoArrayList(), child("tModelInstanceDetails"), "tModelInstanceInfo", TModelInstanceInfo::new);
    }

    public String getBindingKey() {
        return attribute("bindingKey");
    }

    public DescriptionArrayList getDescriptionArrayList() {
        return list(new DescriptionArrayList(), element, "description", Description::new);
    }
}
