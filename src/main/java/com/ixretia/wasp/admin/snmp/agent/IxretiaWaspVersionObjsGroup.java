/*
 * Exposes product and runtime version details as SNMP getter attributes. Some values are fixed
 * strings and the rest are read from the shared Version class, with any null turned into an empty
 * string.
 */
package com.ixretia.wasp.admin.snmp.agent;

import com.ireasoning.protocol.snmp.OIDTreeNode;
import com.ireasoning.protocol.snmp.SnmpBaseGroup;

import org.ixretia.wasp.Version;

public class IxretiaWaspVersionObjsGroup
	extends SnmpBaseGroup
	implements IxretiaWaspVersionObjsGroupMBean {


    public IxretiaWaspVersionObjsGroup(OIDTreeNode node, String moduleName,
					Object anObject[]) {
        super(node,moduleName);
    }

    /**
     * These literals are not read from Version, so they stay the same whatever Version reports at
     * runtime.
     */
    public synchronized java.lang.String getWaspBuild() {
	return "SSJ-6.5.2-20060418-2005";
    }

    public synchronized java.lang.String getWaspCodeName() {
	return "Ixretia Server for Java";
    }

    public synchronized java.lang.String getWaspIfaceVersion() {
	return "6.5.2";
    }

    public synchronized java.lang.String getWaspImplVersion() {
	return "6.5.2";
    }


    /**
     * Version fields may be null, and callers then receive "" instead. For example, an unset
     * javaVersion yields an empty string rather than null.
     */
    public synchronized java.lang.String getWaspJavaVersion() {
	return (Version.javaVersion==null?"":Version.javaVersion);
    }
    public synchronized java.lang.String getWaspOSName() {
	return (Version.osName==null?"":Version.osName);
    }


    public synchronized java.lang.String getWaspOSVersion() {
	return (Version.osVersion==null?"":Version.osVersion);
    }

    public synchronized java.lang.String getWaspProductName() {
	return "WASP";
    }

    public synchronized java.lang.String getWaspCopyright() {
	// getCopyright is called twice, once for the null check and once for the returned value.
	return (Version.getCopyright()==null?"":Version.getCopyright());
    }

    public synchronized java.lang.String getWaspVersionString() {
	return (Version.getVersion()==null?"":Version.getVersion());
    }

    /**
     * Uses the same null-to-empty mapping as the other Version-backed getters.
     */
    public synchronized java.lang.String getWaspVersionDescription() {
	return (Version.getVersionDescription()==null?"":Version.getVersionDescription());
    }

}
