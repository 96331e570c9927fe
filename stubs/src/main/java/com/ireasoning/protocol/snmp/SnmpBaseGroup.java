// Stand-in for the SNMP library's base of a MIB group: the group of the scalar objects of its node, whose values
// the agent reads through the group's getters (object "waspBuild" through getWaspBuild()).
package com.ireasoning.protocol.snmp;

public abstract class SnmpBaseGroup {
    protected final OIDTreeNode node;
    protected final String moduleName;

    public SnmpBaseGroup(OIDTreeNode node, String moduleName) {
        this.node = node;
        this.moduleName = moduleName;
    }

    public OIDTreeNode getNode() { return node; }

    /** The value of one of the node's objects. */
    public Object getValue(String objectName) throws Exception {
        String getter = "get" + Character.toUpperCase(objectName.charAt(0)) + objectName.substring(1);
        return getClass().getMethod(getter).invoke(this);
    }
}
