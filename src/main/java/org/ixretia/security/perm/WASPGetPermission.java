package org.ixretia.security.perm;

/**
 * The permission to read (download) a deployed package.
 */
public class WASPGetPermission extends MaskPermission {

    public WASPGetPermission(String packageName) {
        super(packageName, 1);
    }
}
