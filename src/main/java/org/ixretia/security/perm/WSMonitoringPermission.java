package org.ixretia.security.perm;

/**
 * The permission of monitoring a service endpoint (1 enable, 2 disable, 4 read, 8 clean; the debug controls need 1).
 */
public class WSMonitoringPermission extends MaskPermission {

    public WSMonitoringPermission(String name, int mask) {
        super(name, mask);
    }

    /** The actions as names (enable, disable, get, clean) or as a mask. */
    public WSMonitoringPermission(String name, String actions) {
        super(name, mask(actions, "enable", "disable", "get", "clean"));
    }
}
