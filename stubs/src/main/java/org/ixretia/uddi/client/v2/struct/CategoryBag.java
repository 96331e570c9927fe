// Stand-in for the UDDI client's CategoryBag structure (UDDI v2): the categories of a structure (<categoryBag>).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class CategoryBag extends UDDIObject {
    public CategoryBag(Element element) {
        super(element);
    }

    public KeyedReferenceArrayList getKeyedReferenceArrayList() {
        return list(new KeyedReferenceArrayList(), element, "keyedReference", KeyedReference::new);
    }
}
