// Stand-in for the wsdl2uddi client's Ports structure (UDDI v3): the ports of a mapping (<ports>).
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class Ports extends UDDIObject {
    public Ports(Element element) {
        super(element);
    }

    public PortArrayList getPortArrayList() {
        return list(new PortArrayList(), element, "port", Port::new);
    }
}
