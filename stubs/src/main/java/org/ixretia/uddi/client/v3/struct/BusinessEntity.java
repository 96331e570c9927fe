// Stand-in for the UDDI client's BusinessEntity structure (UDDI v3): a business (<businessEntity businessKey>), also built by the client to be saved.
package org.ixretia.uddi.client.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class BusinessEntity extends UDDIObject {
    public BusinessEntity(Element element) {
        super(element);
    }

    public BusinessEntity() {
        super("businessEntity");
    }

    public void setBusinessKey(String businessKey) {
        element.setAttribute("businessKey", businessKey);
    }

    public String getBusinessKey() {
        return attribute("businessKey");
    }

    public void addName(Name name) {
        add(null, name);
    }

    public NameArrayList getNameArrayList() {
        return list(new NameArrayList(), element, "name", Name::new);
    }

    public DescriptionArrayList getDescriptionArrayList() {
        return list(new DescriptionArrayList(), element, "description", Description::new);
    }

    public BusinessServiceArrayList getBusinessServiceArrayList() {
        BusinessServiceArrayList services = list(new BusinessServiceArrayList(), child("businessServices"), "businessService", BusinessService::new);
        return services == null ? new BusinessServiceArrayList() : services;
    }
}
