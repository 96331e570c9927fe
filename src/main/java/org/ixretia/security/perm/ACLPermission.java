package org.ixretia.security.perm;

/** The permission of reading (1) and changing (2) the policy's entries: "perm" of principals, "role" of roles. */
public class ACLPermission extends MaskPermission {
    public ACLPermission(String name, int mask) {
        super(name, mask);
    }
}
