// Stand-in for the wsdl2uddi client's WsdlDetail structure (UDDI v3): a WSDL and its mapping, asked for and answered.
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class WsdlDetail extends UDDIObject {

    private final Wsdl wsdl;
    private final WsdlMapping wsdlMapping;

    public WsdlDetail(Wsdl wsdl) {
        this(wsdl, new WsdlMapping());
    }

    public WsdlDetail(Wsdl wsdl, WsdlMapping wsdlMapping) {
        super("wsdlDetail");
        this.wsdl = wsdl;
        this.wsdlMapping = wsdlMapping;
    }

    public Wsdl getWsdl() {
        return wsdl;
    }

    public WsdlMapping getWsdlMapping() {
        return wsdlMapping;
    }
}
