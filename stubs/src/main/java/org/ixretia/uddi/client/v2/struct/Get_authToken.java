// Stand-in for the UDDI client's Get_authToken structure (UDDI v2): a login with user name and password.
package org.ixretia.uddi.client.v2.struct;

public class Get_authToken {
    private final String userID;
    private final String cred;

    public Get_authToken(String generic, String userID, String cred) {
        this.userID = userID;
        this.cred = cred;
    }

    public String getUserID() {
        return userID;
    }

    public String getCred() {
        return cred;
    }
}
