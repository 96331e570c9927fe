package com.ixretia.wasp.admin.snmp.agent;

/**
 * The objects of the version MIB group that the SNMP agent serves: product, version and build, and the Java and
 * operating system the server runs on.
 */
public interface IxretiaWaspVersionObjsGroupMBean {
    String getWaspBuild();

    String getWaspCodeName();

    String getWaspIfaceVersion();

    String getWaspImplVersion();

    String getWaspJavaVersion();

    String getWaspOSName();

    String getWaspOSVersion();

    String getWaspProductName();

    String getWaspCopyright();

    String getWaspVersionString();

    String getWaspVersionDescription();
}
