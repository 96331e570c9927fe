package org.ixretia.security.perm;

/**
 * The permission of reading (1) or changing (2) the settings of a service endpoint or instance.
 */
public class WSConfigPermission extends MaskPermission {

    public WSConfigPermission(String name, int mask) {
        super(name, mask);
    }

    /** The actions as names (get, set) or as a mask. */
    public WSConfigPermission(String name, String actions) {
        super(name, mask(actions, "get", "set"));
    }
}
