// Stand-in for the wsdl2uddi client's Wsdl structure (UDDI v3): the location of a WSDL.
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

public class Wsdl {
    private final String url;

    public Wsdl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
