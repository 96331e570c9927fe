// Stand-in for the wsdl2uddi client's WsdlServiceInfos structure (UDDI v2): the services a WSDL was published as (<wsdlServiceInfos>).
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class WsdlServiceInfos extends UDDIObject {
    public WsdlServiceInfos(Element element) {
        super(element);
    }

    public WsdlServiceInfoArrayList getWsdlServiceInfoArrayList() {
        return list(new WsdlServiceInfoArrayList(), element, "wsdlServiceInfo", WsdlServiceInfo::new);
    }
}
