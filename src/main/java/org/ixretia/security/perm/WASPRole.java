package org.ixretia.security.perm;

/** Membership of a role of the policy: a principal granted it holds the role's permissions. */
public class WASPRole extends NamedPermission {
    public WASPRole(String role) {
        super(role, "*");
    }
}
