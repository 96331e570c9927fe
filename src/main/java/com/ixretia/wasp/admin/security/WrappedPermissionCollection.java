/*
 * Keeps a PermissionCollection as an array of WrappedPermission beans and rebuilds it as a
 * WASPPermissions. Each element is converted through WrappedPermission in both directions, in
 * enumeration order.
 */
package com.ixretia.wasp.admin.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.ixretia.security.perm.WASPPermissions;

/**
 * A permission collection passed as its wrapped permissions.
 */
public class WrappedPermissionCollection {

    private WrappedPermission[] permissions;

    public WrappedPermissionCollection() {
    }

    public WrappedPermissionCollection(PermissionCollection collection) {
        List list = new ArrayList();
        // A null collection gives an empty array rather than null, so getPermissions is never null
        // after this constructor.
        if (collection != null) {
            for (Enumeration e = collection.elements(); e.hasMoreElements();) {
                list.add(new WrappedPermission((Permission) e.nextElement()));
            }
        }
        this.permissions = (WrappedPermission[]) list.toArray(new WrappedPermission[0]);
    }

    public WrappedPermission[] getPermissions() {
        return permissions;
    }

    public void setPermissions(WrappedPermission[] permissions) {
        this.permissions = permissions;
    }

    public PermissionCollection toPermissionCollection() {
        // The rebuilt collection is always a new WASPPermissions, whatever class the original had.
        // A null array, as the bean constructor leaves it, gives an empty collection.
        PermissionCollection collection = new WASPPermissions();
        for (int i = 0; permissions != null && i < permissions.length; i++) {
            collection.add(permissions[i].toPermission());
        }
        return collection;
    }
}
