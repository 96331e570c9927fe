package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** A collection of permissions of any classes; it implies what one of them implies (AllPermission: everything). */
public class WASPPermissions extends PermissionCollection {
    private final List permissions = new ArrayList();

    public void add(Permission permission) {
        if (isReadOnly()) throw new SecurityException("read-only permission collection");
        if (!permissions.contains(permission)) permissions.add(permission);
    }

    public boolean implies(Permission permission) {
        for (int i = 0; i < permissions.size(); i++) {
            if (((Permission) permissions.get(i)).implies(permission)) return true;
        }
        return false;
    }

    public Enumeration elements() {
        return Collections.enumeration(permissions);
    }
}
