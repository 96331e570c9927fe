// Stand-in for the UDDI client's Get_registeredInfo structure (UDDI v2): asks what the token's publisher owns.
package org.ixretia.uddi.client.v2.struct;

public class Get_registeredInfo {
    private final String authInfo;

    public Get_registeredInfo(String authInfo, String generic) {
        this.authInfo = authInfo;
    }

    public String getAuthInfo() {
        return authInfo;
    }
}
