package org.ixretia.security.perm;

/**
 * The permission of reading (1) or changing (2) the security mechanisms of a service endpoint.
 */
public class WSSecurityMechsPermission extends MaskPermission {

    public WSSecurityMechsPermission(String name, int mask) {
        super(name, mask);
    }

    /** The actions as names (get, set) or as a mask. */
    public WSSecurityMechsPermission(String name, String actions) {
        super(name, mask(actions, "get", "set"));
    }
}
