// Stand-in for the UDDI client's OverviewURL structure (UDDI v3): the address of an overview document (<overviewURL useType>).
package org.ixretia.uddi.client.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class OverviewURL extends UDDIObject {
    public OverviewURL(Element element) {
        super(element);
    }

    public String getValue() {
        return text();
    }

    public String getUseType() {
        return attribute("useType");
    }
}
