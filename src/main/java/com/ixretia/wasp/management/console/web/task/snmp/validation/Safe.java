/*
 * Null-tolerant helpers that replace a missing string, OID or byte array with an empty value,
 * parse integers with -1 on failure, and split a mixed trap sink array by SNMP version.
 */
package com.ixretia.wasp.management.console.web.task.snmp.validation;

import com.ireasoning.protocol.snmp.SnmpOID;
import com.ireasoning.protocol.snmp.SnmpV3TrapSink;
import com.ireasoning.protocol.snmp.TrapSink;

import java.util.LinkedList;
import java.util.List;

public class Safe {
    public static String str(String inStr) {
        if (inStr == null) return "";
            else return inStr;
    }

    public static SnmpOID oid(SnmpOID inOid) {
        if (inOid == null) return new SnmpOID();
            else return inOid;
    }

    public static byte[] bytes (byte[] inBytes) {
        if (inBytes == null) return new byte[0];
            else return inBytes;
    }

    public static int toInt(String str) {
        try {
            return Integer.parseInt(str);
        }
        catch (Exception ex) {
            // -1 marks any unparsable input, including null, so a literal "-1" cannot be told
            // apart from a failure.
            return -1;
        }
    }

	public static TrapSink[] trapSinksV1V2(TrapSink[] trapSinksMixed) {
		List trapSinksV1V2 = new LinkedList();

		for (int i = 0; i < trapSinksMixed.length; i++) {
			// Every sink with a version below 3 lands here and exactly 3 goes to trapSinksV3, so a
			// version above 3 appears in neither result.
			if (trapSinksMixed[i].getVersion() < 3) trapSinksV1V2.add(trapSinksMixed[i]);
		}

		return (TrapSink[])trapSinksV1V2.toArray(new TrapSink[trapSinksV1V2.size()]);		
	}

	public static SnmpV3TrapSink[] trapSinksV3(TrapSink[] trapSinksMixed) {
		List trapSinksV3 = new LinkedList();

		for (int i = 0; i < trapSinksMixed.length; i++) {
			if (trapSinksMixed[i].getVersion() == 3) trapSinksV3.add(trapSinksMixed[i]);
		}

		return (SnmpV3TrapSink[])trapSinksV3.toArray(new SnmpV3TrapSink[trapSinksV3.size()]);		
	}

}
