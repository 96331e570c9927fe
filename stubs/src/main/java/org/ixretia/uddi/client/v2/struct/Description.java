// Stand-in for the UDDI client's Description structure (UDDI v2): a description (<description>).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class Description extends UDDIObject {
    public Description(Element element) {
        super(element);
    }

    public String getValue() {
        return text();
    }
}
