package org.ixretia.security.perm;

/** The permission of granting and revoking the invocation permissions of a service endpoint (by path). */
public class WSManageACLPermission extends NamedPermission {
    public WSManageACLPermission(String endpoint) {
        super(endpoint, "*");
    }
}
