package org.ixretia.security.perm;

/** The permission of deploying packages; its holder owns the permissions of what it deploys. */
public class WASPDeployPermission extends NamedPermission {
    public WASPDeployPermission() {
        super("*", "*");
    }
}
