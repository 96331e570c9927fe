package com.garnetor.wasp.security.soapauth;

/**
 * Session data of the basic scheme: the user name and password the client sends, and the realm the server
 * names in its challenge.
 */
public class BasicAuthData extends AuthData {
    protected String userName;
    protected String password;
    protected String realm = "";

    public BasicAuthData() {
        authType = BASIC_AUTH_TYPE;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }
}
