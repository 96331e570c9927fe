// Stand-in for the UDDI client's KeyedReference structure (UDDI v3): a category (<keyedReference tModelKey keyValue>).
package org.ixretia.uddi.client.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class KeyedReference extends UDDIObject {
    public KeyedReference(Element element) {
        super(element);
    }

    public String getTModelKey() {
        return attribute("tModelKey");
    }

    public String getKeyValue() {
        return attribute("keyValue");
    }
}
