package org.ixretia.security.perm;

/**
 * The permission of monitoring a service endpoint (1 read, 2 debug, 4 throughput, 8 performance).
 */
public class WSMonitoringPermission extends MaskPermission {

    public WSMonitoringPermission(String name, int mask) {
        super(name, mask);
    }
}
