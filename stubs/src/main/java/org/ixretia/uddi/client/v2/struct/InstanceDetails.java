// Stand-in for the UDDI client's InstanceDetails structure (UDDI v2): the settings of a tModel's use (<instanceDetails>).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class InstanceDetails extends UDDIObject {
    public InstanceDetails(Element element) {
        super(element);
    }

    public String getInstanceParms() {
        return text("instanceParms");
    }
}
