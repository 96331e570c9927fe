// Stand-in for the UDDI client's TModelInstanceInfo structure (UDDI v2): a tModel that a binding template uses (<tModelInstanceInfo tModelKey>).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class TModelInstanceInfo extends UDDIObject {
    public TModelInstanceInfo(Element element) {
        super(element);
    }

    public String getTModelKey() {
        return attribute("tModelKey");
    }

    public InstanceDetails getInstanceDetails() {
        return wrap(child("instanceDetails"), InstanceDetails::new);
    }
}
