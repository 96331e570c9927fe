// Stand-in for the SNMP library's SNMPv3 trap sink: a trap sink of version 3 with its user, authentication
// (protocol and password) and privacy (0 DES, 1 AES, and password).
package com.ireasoning.protocol.snmp;

public class SnmpV3TrapSink extends TrapSink {
    private final String userName;
    private final String auth;
    private final String authPassword;
    private final int priv;
    private final String privPassword;

    public SnmpV3TrapSink(String hostName, int port, String userName, String auth, String authPassword, int priv,
            String privPassword, boolean isInform) {
        super(hostName, port, "", 3, isInform);
        this.userName = userName;
        this.auth = auth;
        this.authPassword = authPassword;
        this.priv = priv;
        this.privPassword = privPassword;
    }

    public String getUserName() { return userName; }

    public String getAuth() { return auth; }

    public String getAuthPassword() { return authPassword; }

    public int getPriv() { return priv; }

    public String getPrivPassword() { return privPassword; }
}
