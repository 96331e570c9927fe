// Stand-in for the SNMP library's proxy entry: requests for an OID subtree (included or excluded) go on to
// another agent (address, port, timeout); its communities are attributes of the entry.
package com.ireasoning.protocol.snmp;

import java.util.HashMap;
import java.util.Map;

public class ProxyEntry {
    private final String ipAddress;
    private final int port;
    private final String subtree;
    private final int timeout;
    private final boolean included;
    private final Map attributes = new HashMap();

    public ProxyEntry(String ipAddress, int port, String subtree, int timeout, String readCommunity,
            String writeCommunity, boolean included) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.subtree = subtree;
        this.timeout = timeout;
        this.included = included;
        attributes.put("readCommunity", readCommunity);
        attributes.put("writeCommunity", writeCommunity);
    }

    public String getIpAddress() { return ipAddress; }

    public int getPort() { return port; }

    public String getSubtree() { return subtree; }

    public int getTimeout() { return timeout; }

    public boolean isIncluded() { return included; }

    public Map getAttributes() { return attributes; }
}
