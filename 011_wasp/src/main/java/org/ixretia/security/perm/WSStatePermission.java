package org.ixretia.security.perm;

/**
 * The permission of changing the state of a service instance (1 read, 2 enable, 4 disable, 8 start, 16 stop).
 */
public class WSStatePermission extends MaskPermission {

    public WSStatePermission(String name, int mask) {
        super(name, mask);
    }
}
