// Stand-in for the UDDI client's BusinessService structure (UDDI v3): a service (<businessService serviceKey>).
package org.ixretia.uddi.client.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class BusinessService extends UDDIObject {
    public BusinessService(Element element) {
        super(element);
    }

    public BindingTemplateArrayList getBindingTemplateArrayList() {
        return list(new BindingTemplateArrayList(), child("bindingTemplates"), "bindingTemplate", BindingTemplate::new);
    }

    public CategoryBag getCategoryBag() {
        return wrap(child("categoryBag"), CategoryBag::new);
    }

    public String getBusinessKey() {
        return attribute("businessKey");
    }

    public NameArrayList getNameArrayList() {
        return list(new NameArrayList(), element, "name", Name::new);
    }

    public DescriptionArrayList getDescriptionArrayList() {
        return list(new DescriptionArrayList(), element, "description", Description::new);
    }
}
