// Stand-in for the wsdl2uddi client's Get_wsdlServiceInfo structure (UDDI v2): asks what services a WSDL was published as.
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

public class Get_wsdlServiceInfo {
    private final Wsdl wsdl;

    public Get_wsdlServiceInfo(Wsdl wsdl) {
        this.wsdl = wsdl;
    }

    public Get_wsdlServiceInfo(Wsdl wsdl, String authInfo) {
        this(wsdl);
    }

    public Wsdl getWsdl() {
        return wsdl;
    }
}
