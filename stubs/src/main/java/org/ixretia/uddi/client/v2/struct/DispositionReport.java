// Stand-in for the UDDI client's DispositionReport structure (UDDI v2): the outcome of a call (<dispositionReport> of <result errno> elements).
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class DispositionReport extends UDDIObject {
    public DispositionReport(Element element) {
        super(element);
    }

    public boolean isSuccess() {
        for (Result result : getResultArrayList()) if (!"0".equals(result.getErrno())) return false;
        return true;
    }

    public ResultArrayList getResultArrayList() {
        return list(new ResultArrayList(), element, "result", Result::new);
    }
}
