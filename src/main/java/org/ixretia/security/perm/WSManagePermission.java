package org.ixretia.security.perm;

/** The permission of managing a service instance (by name). */
public class WSManagePermission extends NamedPermission {
    public WSManagePermission(String name) {
        super(name, "*");
    }
}
