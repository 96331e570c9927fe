// Stand-in for the wsdl2uddi client's PortTypes structure (UDDI v2): the porttypes of a mapping (<portTypes>).
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class PortTypes extends UDDIObject {
    public PortTypes(Element element) {
        super(element);
    }

    public PortTypeArrayList getPortTypeArrayList() {
        return list(new PortTypeArrayList(), element, "portType", PortType::new);
    }
}
