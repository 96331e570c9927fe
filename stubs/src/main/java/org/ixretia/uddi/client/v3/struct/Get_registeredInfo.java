// Stand-in for the UDDI client's Get_registeredInfo structure (UDDI v3): asks what the token's publisher owns.
package org.ixretia.uddi.client.v3.struct;

public class Get_registeredInfo {
    private final String authInfo;

    public Get_registeredInfo(InfoSelection infoSelection, String authInfo) {
        this.authInfo = authInfo;
    }

    public String getAuthInfo() {
        return authInfo;
    }
}
