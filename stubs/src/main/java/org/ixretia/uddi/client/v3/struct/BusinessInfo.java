// Stand-in for the UDDI client's BusinessInfo structure (UDDI v3): a business in a registeredInfo (<businessEntity businessKey>).
package org.ixretia.uddi.client.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class BusinessInfo extends UDDIObject {
    public BusinessInfo(Element element) {
        super(element);
    }

    public String getBusinessKey() {
        return attribute("businessKey");
    }

    public NameArrayList getNameArrayList() {
        return list(new NameArrayList(), element, "name", Name::new);
    }
}
