// Stand-in for the SNMP library's object identifier: a numeric OID ("1.3.6.1.4.1"), held as SNMP4J's OID. Text
// that is not a numeric OID gives the empty OID.
package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.OID;

public class SnmpOID {
    private final OID oid;

    public SnmpOID() {
        oid = new OID();
    }

    public SnmpOID(String oid) {
        this.oid = oid != null && oid.matches("\\d+(\\.\\d+)*") ? new OID(oid) : new OID();
    }

    OID toOID() {
        return new OID(oid);
    }

    public String toString() {
        return oid.toDottedString();
    }
}
