// Stand-in for the UDDI client's TModel structure (UDDI v3): a technical model (<tModel tModelKey>).
package org.ixretia.uddi.client.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class TModel extends UDDIObject {
    public TModel(Element element) {
        super(element);
    }

    public Name getName() {
        return wrap(child("name"), Name::new);
    }

    public CategoryBag getCategoryBag() {
        return wrap(child("categoryBag"), CategoryBag::new);
    }

    public OverviewDocArrayList getOverviewDocArrayList() {
        return list(new OverviewDocArrayList(), element, "overviewDoc", OverviewDoc::new);
    }

    public String getTModelKey() {
        return attribute("tModelKey");
    }

    public DescriptionArrayList getDescriptionArrayList() {
        return list(new DescriptionArrayList(), element, "description", Description::new);
    }
}
