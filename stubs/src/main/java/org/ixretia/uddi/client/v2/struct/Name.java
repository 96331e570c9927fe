// Stand-in for the UDDI client's Name structure (UDDI v2): a name (<name>).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class Name extends UDDIObject {
    public Name(String value) {
        super("name");
        element.setTextContent(value);
    }

    public Name(Element element) {
        super(element);
    }

    public String getValue() {
        return text();
    }
}
