// Stand-in for the UDDI client's AuthToken structure (UDDI v3): the token the registry gave at login.
package org.ixretia.uddi.client.v3.struct;

public class AuthToken {
    private final String authInfo;

    public AuthToken(String authInfo) {
        this.authInfo = authInfo;
    }

    public String getAuthInfo() {
        return authInfo;
    }
}
