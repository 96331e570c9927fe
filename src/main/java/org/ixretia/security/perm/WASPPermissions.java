package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** A collection of permissions of any classes; it implies what one of them implies (AllPermission: everything), or what
 *  several of one class and target imply together (each holding some of the actions). */
public class WASPPermissions extends PermissionCollection {
    private final List permissions = new ArrayList();

    public void add(Permission permission) {
        if (isReadOnly()) throw new SecurityException("read-only permission collection");
        if (!permissions.contains(permission)) permissions.add(permission);
    }

    public boolean implies(Permission permission) {
        int held = 0;
        for (int i = 0; i < permissions.size(); i++) {
            Permission p = (Permission) permissions.get(i);
            if (p.implies(permission)) return true;
            if (p instanceof MaskPermission) held |= ((MaskPermission) p).maskOn(permission);
        }
        // actions granted one by one (a mask's bits, operations of an endpoint) are implied by their permissions together
        if (permission instanceof MaskPermission) return held != 0 && (held & ((MaskPermission) permission).getMask()) == ((MaskPermission) permission).getMask();
        if (!(permission instanceof NamedPermission)) return false;
        String[] asked = permission.getActions().split(",");
        for (int a = 0; a < asked.length; a++) {
            boolean found = false;
            for (int i = 0; !found && i < permissions.size(); i++) {
                Object p = permissions.get(i);
                found = p instanceof NamedPermission && ((NamedPermission) p).impliesAction(permission, asked[a]);
            }
            if (!found) return false;
        }
        return true;
    }

    public Enumeration elements() {
        return Collections.enumeration(permissions);
    }
}
