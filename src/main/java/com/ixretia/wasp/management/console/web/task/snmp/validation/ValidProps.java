/*
 * Turns raw form strings for SNMP settings into checked values, throwing IllegalArgumentException
 * with a user-facing message when a value is invalid. Numeric fields go through
 * Common.verifyInteger with per-field inclusive ranges, OIDs are checked by a parse-and-print
 * round trip, and passwords must match their confirmation.
 */
package com.ixretia.wasp.management.console.web.task.snmp.validation;

import com.ireasoning.protocol.snmp.SnmpOID;

public class ValidProps {

	public static int getVersion(String version) throws IllegalArgumentException {
		return Common.verifyInteger(version, 1, 3, "SNMP version must be an integer value in the range 1-3");
	}

	public static int getPort(String port) throws IllegalArgumentException {
		return Common.verifyInteger(port, 1, 65535, "SNMP port must be an integer value in the range 1-65535");
	}

	public static int getPortEmptyEnabled(String port) throws IllegalArgumentException {
		// A null or empty port is allowed and reported as -1, which lies outside the 1-65535
		// range, so it cannot be confused with a real port.
		if ((port == null) || (port.length() == 0)) return -1;
		return Common.verifyInteger(port, 1, 65535, "SNMP port must be an integer value in the range 1-65535");
	}

	public static SnmpOID getReloadConfigOID(String oid) throws IllegalArgumentException {
		if (oid == null) oid = "";
		
		SnmpOID snmpOid = new SnmpOID(oid);
		// The OID is accepted only if SnmpOID prints back exactly the text it was given, so any
		// input the parser alters or drops is rejected.
		if (!snmpOid.toString().equals(oid.toString()))
			throw new IllegalArgumentException("Reload Config OID must be valid SNMP object identifier. Only numeric IDs are valid.");
		
		return snmpOid;
	}

	public static SnmpOID getSysObjectID(String oid) throws IllegalArgumentException {
		if (oid == null) oid = "";

		SnmpOID snmpOid = new SnmpOID(oid);
		if (!snmpOid.toString().equals(oid.toString()))
			throw new IllegalArgumentException("system.sysObjectID must be valid SNMP object identifier. Only numeric IDs are valid.");

		return snmpOid;
	}

	public static String getIpAddress(String addr) throws IllegalArgumentException {
		if ((addr == null) || (addr.length() == 0)) throw new IllegalArgumentException("IP address must not be empty.");
		// !!! missing validation of ip address 
		return addr;
	}

    public static String getName(String name) throws IllegalArgumentException {
        if ((name == null) || (name.length() == 0)) throw new IllegalArgumentException("Name must not be empty.");

        return name;
    }

	public static int getMaxPacketSize(String maxPacketSize) throws IllegalArgumentException {
		return Common.verifyInteger(maxPacketSize, 484, 65535, "Max packet size must be an integer value in the range 484-65535");
	}

	public static int getTimeout(String timeout) throws IllegalArgumentException {
		// An empty or null timeout counts as 0; for example "" becomes "0" and returns 0, while
		// "-5" still fails the lower bound.
		if ((timeout == null) || (timeout.length() == 0)) timeout = "0";
		return Common.verifyInteger(timeout, 0, Integer.MAX_VALUE,"Timeout must be an integer value >= 0");
        }

	public static int getInformRetries(String informRetries) throws IllegalArgumentException {
		return Common.verifyInteger(informRetries, 0, 20,"Inform retries must be an integer value in the range 0-20");
	}

    public static String getPassword(String pwd, String confirm) throws IllegalArgumentException {
        if (pwd == null) pwd = "";
        if (confirm == null) confirm = "";

        // Both sides are normalized first, so null and empty strings match each other; the
        // comparison is case-sensitive.
        if (!confirm.equals(pwd)) throw new IllegalArgumentException("Password not confirmed.");
        return pwd;
    }

    public static String getPasswordNonempty(String pwd, String confirm) throws IllegalArgumentException {
        if ((pwd == null) || (pwd.length() == 0)) throw new IllegalArgumentException("Password must not be empty.");

        // Non-emptiness is checked before the match, so a blank password reports the empty message
        // rather than a confirmation mismatch.
        return getPassword(pwd, confirm);
    }

}
