// Stand-in for the UDDI client's BusinessDetail structure (UDDI v2): the businesses a save_business stored (<businessDetail>).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class BusinessDetail extends UDDIObject {
    public BusinessDetail(Element element) {
        super(element);
    }

    public BusinessEntityArrayList getBusinessEntityArrayList() {
        return list(new BusinessEntityArrayList(), element, "businessEntity", BusinessEntity::new);
    }
}
