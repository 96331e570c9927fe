/*
 * Maps an Acl's roles and grants to lists of Permission objects keyed by name, and back. The
 * constructor reads every role and grant once into two insertion-ordered maps, one keyed by role
 * name and one by principal name. The add, remove and fill methods then work only on those lists,
 * and getRoles and getGrants build new Acl entries from them through the Acl's factory methods.
 * Principals are matched by getName alone, and a WASPRole permission in a principal's list brings
 * in that role's permissions when filling with role inheritance.
 */
package com.ixretia.security.policy;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.security.perm.MaskPermission;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.policy.PrincipalEntries;

/**
 * The Java view of an Acl: the permissions granted to each principal (by name) and held by each role, as
 * Permission objects. Changes stay in the view until getRoles and getGrants hand them back to the Acl.
 */
public class Acl2JavaAcl {
    private final Acl acl;
    private final Map grants = new LinkedHashMap();
    private final Map roles = new LinkedHashMap();

    public Acl2JavaAcl(Acl acl) {
        this.acl = acl;
        // Null role or grant arrays count as empty. Entries that share a name are merged into one
        // list in the order read, so two roles named "admin" with 2 and 3 permissions give one
        // list of 5, and getRoles later writes a single "admin" role.
        Acl.Role[] r = acl.getRole();
        for (int i = 0; r != null && i < r.length; i++) {
            list(roles, r[i].getName()).addAll(toJava(r[i].getPermission()));
        }
        Acl.Grant[] g = acl.getGrant();
        for (int i = 0; g != null && i < g.length; i++) {
            list(grants, g[i].getPrincipal()).addAll(toJava(g[i].getPermission()));
        }
    }

    /**
     * Returns the list for the name, storing a new empty one on first use, so callers can append
     * without a null check; the entry stays in the map even if nothing is added.
     */
    private static List list(Map map, String name) {
        List l = (List) map.get(name);
        if (l == null) map.put(name, l = new ArrayList());
        return l;
    }

    /**
     * A null array gives an empty list. Each element goes through toPermission, so one entry that
     * cannot be built makes the whole conversion throw IllegalArgumentException.
     */
    private static List toJava(Acl.Perm[] perms) {
        List r = new ArrayList();
        for (int i = 0; perms != null && i < perms.length; i++) {
            r.add(toPermission(perms[i].getClassName(), perms[i].getName(), perms[i].getActions()));
        }
        return r;
    }

    /** The permission of the class for the name and actions, through its (name, actions), (name, mask), (name) or () constructor. */
    public static Permission toPermission(String className, String name, String actions) {
        // The first pass takes the first (String, String) or (String, int) constructor in
        // getConstructors order. For the int form, actions must parse as a decimal number, e.g.
        // "5" gives mask 5, while null or "read" throws NumberFormatException. A (String)
        // constructor is tried only when neither two-argument form exists, then the public
        // no-argument one. Any failure, including a missing class, is rethrown as
        // IllegalArgumentException naming the three inputs.
        try {
            Class c = Class.forName(className);
            Constructor[] cs = c.getConstructors();
            for (int i = 0; i < cs.length; i++) {
                Class[] p = cs[i].getParameterTypes();
                if (p.length == 2 && p[0] == String.class && p[1] == String.class) return (Permission) cs[i].newInstance(name, actions);
                if (p.length == 2 && p[0] == String.class && p[1] == int.class) return (Permission) cs[i].newInstance(name, Integer.valueOf(actions));
            }
            for (int i = 0; i < cs.length; i++) {
                Class[] p = cs[i].getParameterTypes();
                if (p.length == 1 && p[0] == String.class) return (Permission) cs[i].newInstance(name);
            }
            return (Permission) c.getConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot make the permission " + className + " " + name + " " + actions + ": " + e, e);
        }
    }

    private Acl.Perm[] toAcl(List perms) {
        Acl.Perm[] r = new Acl.Perm[perms.size()];
        for (int i = 0; i < r.length; i++) {
            Permission p = (Permission) perms.get(i);
            r[i] = acl.newPermission();
            r[i].setClassName(p.getClass().getName());
            r[i].setName(p.getName());
            // A MaskPermission is written with its mask as a decimal string, so toPermission reads
            // it back through the (String, int) constructor. Null or empty actions leave
            // setActions uncalled on the new Perm.
            String actions = p instanceof MaskPermission ? String.valueOf(((MaskPermission) p).getMask()) : p.getActions();
            if (actions != null && actions.length() > 0) r[i].setActions(actions);
        }
        return r;
    }

    /**
     * One Role per map entry, in insertion order; a role whose list is empty is still written,
     * with an empty permission array.
     */
    public Acl.Role[] getRoles() {
        List r = new ArrayList();
        for (Iterator i = roles.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Acl.Role role = acl.newRole();
            role.setName((String) e.getKey());
            role.setPermission(toAcl((List) e.getValue()));
            r.add(role);
        }
        return (Acl.Role[]) r.toArray(new Acl.Role[r.size()]);
    }

    /**
     * As for roles, a principal whose list was emptied by removePermission still yields a Grant
     * with no permissions, while removePrincipalEntry drops it from the result.
     */
    public Acl.Grant[] getGrants() {
        List r = new ArrayList();
        for (Iterator i = grants.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Acl.Grant grant = acl.newGrant();
            grant.setPrincipal((String) e.getKey());
            grant.setPermission(toAcl((List) e.getValue()));
            r.add(grant);
        }
        return (Acl.Grant[]) r.toArray(new Acl.Grant[r.size()]);
    }

    public void addPermissions(Principal principal, PermissionCollection collection) {
        for (java.util.Enumeration e = collection.elements(); e.hasMoreElements();) {
            addPermission(principal, (Permission) e.nextElement());
        }
    }

    /** Grants the permission; false when the principal had it already. */
    public boolean addPermission(Principal principal, Permission permission) {
        // The principal's entry is created before the duplicate check, and duplicates are judged
        // by Permission.equals, so the same permission is stored at most once per name.
        List l = list(grants, principal.getName());
        if (l.contains(permission)) return false;
        return l.add(permission);
    }

    /** Revokes the permission; false when the principal did not have it. */
    public boolean removePermission(Principal principal, Permission permission) {
        List l = (List) grants.get(principal.getName());
        return l != null && l.remove(permission);
    }

    public void removePrincipalEntry(Principal principal) {
        grants.remove(principal.getName());
    }

    public void fillPermissions(Subject subject, PermissionCollection perms) {
        // A null subject adds nothing; otherwise every principal of the subject contributes its
        // own and its roles' permissions.
        if (subject == null) return;
        for (Iterator i = subject.getPrincipals().iterator(); i.hasNext();) {
            fillPermissions((Principal) i.next(), perms, true);
        }
    }

    public void fillPermissions(Principal principal, PermissionCollection perms) {
        fillPermissions(principal, perms, true);
    }

    /** The principal's own permissions and, when roleInheritted, those of the roles it is granted. */
    public void fillPermissions(Principal principal, PermissionCollection perms, boolean roleInheritted) {
        // Only one level of roles is expanded: a WASPRole among a role's own permissions is added
        // but not followed. A null principal or an unknown name adds nothing.
        List l = principal == null ? null : (List) grants.get(principal.getName());
        for (int i = 0; l != null && i < l.size(); i++) {
            Permission p = (Permission) l.get(i);
            perms.add(p);
            if (roleInheritted && p instanceof WASPRole) fillRolePermissions(p.getName(), perms);
        }
    }

    public void fillRolePermissions(String roleName, PermissionCollection perms) {
        List l = (List) roles.get(roleName);
        for (int i = 0; l != null && i < l.size(); i++) perms.add((Permission) l.get(i));
    }

    public Iterator getRoleNames() {
        // Iterates over a copy of the names, so roles can be added or removed while the iterator
        // is in use.
        return new ArrayList(roles.keySet()).iterator();
    }

    public boolean addPermissionToRole(String roleName, Permission permission) {
        // For a null permission the result is true only when the role did not exist before, e.g.
        // two calls for "ops" give true, then false.
        boolean created = !roles.containsKey(roleName);
        List l = list(roles, roleName);
        // a null permission makes the role only (a new role has no permissions yet)
        if (permission == null) return created;
        if (l.contains(permission)) return false;
        return l.add(permission);
    }

    public boolean removePermissionFromRole(String roleName, Permission permission) {
        // a null permission removes the role itself
        if (permission == null) return roles.remove(roleName) != null;
        List l = (List) roles.get(roleName);
        return l != null && l.remove(permission);
    }

    public PrincipalEntries getPrincipalEntries() {
        return entries(null);
    }

    /** The principals whose permissions (with their roles') imply perm. */
    public PrincipalEntries getPrincipalEntries(Permission perm) {
        return entries(perm);
    }

    /**
     * With a null perm every principal that has a grant entry is returned, in insertion order.
     * Otherwise each principal's own and role permissions are gathered into a new collection, and
     * the principal is kept only if that collection implies perm. The result is collected into a
     * list before the iterator is built.
     */
    private PrincipalEntries entries(Permission perm) {
        final List r = new ArrayList();
        for (Iterator i = grants.keySet().iterator(); i.hasNext();) {
            Principal p = new WASPPrincipal((String) i.next());
            if (perm != null) {
                PermissionCollection perms = new org.ixretia.security.perm.WASPPermissions();
                fillPermissions(p, perms, true);
                if (!perms.implies(perm)) continue;
            }
            r.add(p);
        }
        final Iterator it = r.iterator();
        return new PrincipalEntries() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                return it.next();
            }

            // Advances the same iterator as next, so each principal comes back from only one of
            // the two calls.
            public Principal getPrincipal() {
                return (Principal) it.next();
            }
        };
    }
}
