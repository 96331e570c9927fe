package org.ixretia.security.perm;

/**
 * Access to the protected store (users, properties, keys): mask 1 reads, 2 changes.
 */
public class PStorePermission extends MaskPermission {
    public PStorePermission(String name, int mask) {
        super(name, mask);
    }
}
