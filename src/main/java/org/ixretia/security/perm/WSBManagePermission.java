package org.ixretia.security.perm;

/**
 * The permission of managing a service endpoint's bindings and interceptors (1 read, 2 change).
 */
public class WSBManagePermission extends MaskPermission {

    public WSBManagePermission(String name, int mask) {
        super(name, mask);
    }

    /** The actions as names (get, set) or as a mask. */
    public WSBManagePermission(String name, String actions) {
        super(name, mask(actions, "get", "set"));
    }

    /** Reading and changing. */
    public WSBManagePermission(String name) {
        this(name, 3);
    }
}
