package org.ixretia.security.perm;

/** The permission of handing on the permissions on a package. */
public class DelegatePackagePermission extends DelegatePermission {
    public DelegatePackagePermission(String name) {
        super(name);
    }
}
