package org.ixretia.security.perm;

/** The permission of handing on (granting to others) the permissions on a named target. */
public abstract class DelegatePermission extends NamedPermission {
    protected DelegatePermission(String name) {
        super(name, "*");
    }
}
