// Stand-in for the wsdl2uddi client's Port structure (UDDI v2): a WSDL port and its bindingTemplate (<port name bindingKey>).
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.ixretia.uddi.client.v2.struct.BindingTemplate;
import org.w3c.dom.Element;

public class Port extends UDDIObject {
    public Port(Element element) {
        super(element);
    }

    public String getName() {
        return attribute("name");
    }

    public String getBindingKey() {
        return attribute("bindingKey");
    }

    public BindingTemplate getBindingTemplate() {
        return wrap(child("bindingTemplate"), BindingTemplate::new);
    }
}
