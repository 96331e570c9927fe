package org.ixretia.security.perm;

/**
 * The permission of managing a service endpoint's bindings and interceptors (1 read, 2 change).
 */
public class WSBManagePermission extends MaskPermission {

    public WSBManagePermission(String name, int mask) {
        super(name, mask);
    }

    /** Reading and changing. */
    public WSBManagePermission(String name) {
        this(name, 3);
    }
}
