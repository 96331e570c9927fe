package org.ixretia.security.perm;

/** The permission of undeploying a package (by name). */
public class WASPUndeployPermission extends NamedPermission {
    public WASPUndeployPermission(String pkg) {
        super(pkg, "*");
    }
}
