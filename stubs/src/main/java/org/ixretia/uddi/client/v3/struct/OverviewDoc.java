// Stand-in for the UDDI client's OverviewDoc structure (UDDI v3): a document describing a tModel (<overviewDoc>).
package org.ixretia.uddi.client.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class OverviewDoc extends UDDIObject {
    public OverviewDoc(Element element) {
        super(element);
    }

    public OverviewURL getOverviewURL() {
        return wrap(child("overviewURL"), OverviewURL::new);
    }
}
