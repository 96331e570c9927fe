// Stand-in for the UDDI client's HostingRedirector structure (UDDI v3): the binding template that holds the address (<hostingRedirector bindingKey>).
package org.ixretia.uddi.client.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class HostingRedirector extends UDDIObject {
    public HostingRedirector(Element element) {
        super(element);
    }

    public String getBindingKey() {
        return attribute("bindingKey");
    }
}
