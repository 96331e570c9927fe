// Stand-in for the wsdl2uddi client's PortInfo structure (UDDI v3): a published WSDL port (<portInfo name bindingKey>).
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class PortInfo extends UDDIObject {
    public PortInfo(Element element) {
        super(element);
    }

    public String getName() {
        return attribute("name");
    }

    public String getBindingKey() {
        return attribute("bindingKey");
    }
}
