package org.ixretia.security.perm;

/**
 * The permission of reading (1) or changing (2) the security mechanisms of a service endpoint.
 */
public class WSSecurityMechsPermission extends MaskPermission {

    public WSSecurityMechsPermission(String name, int mask) {
        super(name, mask);
    }
}
