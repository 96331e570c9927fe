// Stand-in for the wsdl2uddi client's Services structure (UDDI v2): the services of a mapping (<services>).
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class Services extends UDDIObject {
    public Services(Element element) {
        super(element);
    }

    public ServiceArrayList getServiceArrayList() {
        return list(new ServiceArrayList(), element, "service", Service::new);
    }
}
