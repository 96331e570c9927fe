// Stand-in for the UDDI client's Result structure (UDDI v2): one outcome of a dispositionReport (<result errno>).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class Result extends UDDIObject {
    public Result(Element element) {
        super(element);
    }

    public String getErrno() {
        return attribute("errno");
    }
}
