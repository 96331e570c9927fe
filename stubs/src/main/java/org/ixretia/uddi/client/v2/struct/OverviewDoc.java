// Stand-in for the UDDI client's OverviewDoc structure (UDDI v2): the document describing a tModel (<overviewDoc><overviewURL>).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class OverviewDoc extends UDDIObject {
    public OverviewDoc(Element element) {
        super(element);
    }

    public String getOverviewURL() {
        return text("overviewURL");
    }
}
