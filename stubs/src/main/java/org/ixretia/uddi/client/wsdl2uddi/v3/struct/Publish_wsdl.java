// Stand-in for the wsdl2uddi client's Publish_wsdl structure (UDDI v3): publishes a WSDL under a token.
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

public class Publish_wsdl {
    private final WsdlDetail wsdlDetail;
    private final String authInfo;

    public Publish_wsdl(WsdlDetail wsdlDetail, String authInfo) {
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
