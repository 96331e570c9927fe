package org.ixretia.security.perm;

/** The permission of handing on the permissions on a service instance. */
public class DelegateServiceInstancePermission extends DelegatePermission {
    public DelegateServiceInstancePermission(String name) {
        super(name);
    }
}
