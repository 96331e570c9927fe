// Stand-in for the SNMP library's trap sink: a manager (host and port) that gets the agent's traps, with the
// SNMP version, the community and whether traps go as informs.
package com.ireasoning.protocol.snmp;

public class TrapSink {
    private final String hostName;
    private final int port;
    private final String community;
    private final int version;
    private final boolean inform;

    public TrapSink(String hostName, int port, String community, int version, boolean isInform) {
        this.hostName = hostName;
        this.port = port;
        this.community = community;
        this.version = version;
        this.inform = isInform;
    }

    public String getHostName() { return hostName; }

    public int getPort() { return port; }

    public String getCommunity() { return community; }

    public int getVersion() { return version; }

    public boolean isInform() { return inform; }
}
