package org.ixretia.security.perm;

/**
 * The permission of changing the state of a service instance (1 enable, 2 disable, 4 read, 8 start, 16 stop).
 */
public class WSStatePermission extends MaskPermission {

    public WSStatePermission(String name, int mask) {
        super(name, mask);
    }

    /** The actions as names (enable, disable, get, start, stop) or as a mask. */
    public WSStatePermission(String name, String actions) {
        super(name, mask(actions, "enable", "disable", "get", "start", "stop"));
    }
}
