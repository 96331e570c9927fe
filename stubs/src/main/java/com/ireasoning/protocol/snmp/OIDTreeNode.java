// Stand-in for the SNMP library's node of the agent's OID tree: a group's node, whose scalar objects (by name) are
// numbered 1, 2, ... under the node's OID.
package com.ireasoning.protocol.snmp;

public class OIDTreeNode {
    private final SnmpOID oid;
    private final String[] objectNames;

    public OIDTreeNode(SnmpOID oid, String[] objectNames) {
        this.oid = oid;
        this.objectNames = objectNames;
    }

    public SnmpOID getOID() { return oid; }

    public String[] getObjectNames() { return objectNames; }
}
