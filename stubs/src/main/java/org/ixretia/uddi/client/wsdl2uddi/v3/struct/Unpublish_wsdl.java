// Stand-in for the wsdl2uddi client's Unpublish_wsdl structure (UDDI v3): removes what a WSDL was published as, under a token.
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

public class Unpublish_wsdl {
    private final WsdlDetail wsdlDetail;
    private final String authInfo;

    public Unpublish_wsdl(WsdlDetail wsdlDetail, String authInfo) {
        this.wsdlDetail = wsdlDetail;
        this.authInfo = authInfo;
    }

    public WsdlDetail getWsdlDetail() {
        return wsdlDetail;
    }

    public String getAuthInfo() {
        return authInfo;
    }
}
