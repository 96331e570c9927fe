package org.ixretia.security.perm;

/** The permission of handing on the permissions on a service endpoint (by path). */
public class DelegateServiceEndpointPermission extends DelegatePermission {
    public DelegateServiceEndpointPermission(String name) {
        super(name);
    }
}
