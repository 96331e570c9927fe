package com.ixretia.wasp.management.console.web.task.snmp;

/**
 * Version of the SNMP plugin.
 */
public interface Version {
	/**
	 * Major, minor and build parts of the plugin version, kept as separate constants.
	 */
	int MAJOR = 1;
	int MINOR = 0;
	int BUILD = 20;
}
