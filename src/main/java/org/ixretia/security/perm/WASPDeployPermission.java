package org.ixretia.security.perm;

/** The permission of deploying packages; its holder owns the permissions of what it deploys. */
public class WASPDeployPermission extends NamedPermission {
    public WASPDeployPermission() {
        super("*", "*");
    }

    /** Deploying packages of the level: 0 services, 1 also modules, 3 also modules and transports. */
    public WASPDeployPermission(int level) {
        super("*", String.valueOf(level));
    }
}
