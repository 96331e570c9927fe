// Stand-in for the UDDI client's AuthToken structure (UDDI v2): the token the registry gave at login.
package org.ixretia.uddi.client.v2.struct;

public class AuthToken {
    private final String authInfo;

    public AuthToken(String authInfo) {
        this.authInfo = authInfo;
    }

    public String getAuthInfo() {
        return authInfo;
    }
}
