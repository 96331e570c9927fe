// Stand-in for the UDDI client's AccessPoint structure (UDDI v2): the address of a binding template (<accessPoint>).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class AccessPoint extends UDDIObject {
    public AccessPoint(Element element) {
        super(element);
    }

    public String getValue() {
        return text();
    }
}
