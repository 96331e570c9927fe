package com.ixretia.security.permutil;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.ixretia.security.policy.UpdateablePolicy;

/**
 * Removes the permission from the principal together with every permission of the principal that it implies. With
 * a cache set (cacheActions), the removals are only recorded, and processCache applies them later.
 */
public class RecursivePermissionRemover implements PermissionProcessor {
    private List cache;

    /** From now on the removals are recorded in the list instead of being applied. */
    public void cacheActions(List cache) {
        this.cache = cache;
    }

    public void process(UpdateablePolicy policy, CodeSource cs, Principal principal, Permission permission) {
        if (cache != null) {
            cache.add(new Object[] {cs, principal, permission});
            return;
        }
        remove(policy, cs, principal, permission);
    }

    /** Applies the recorded removals to the policy (with the code source, where one is given). */
    public void processCache(UpdateablePolicy policy, CodeSource cs) {
        List actions = cache == null ? Collections.EMPTY_LIST : cache;
        for (Iterator i = actions.iterator(); i.hasNext();) {
            Object[] action = (Object[]) i.next();
            remove(policy, cs != null ? cs : (CodeSource) action[0], (Principal) action[1], (Permission) action[2]);
        }
        actions.clear();
    }

    private static void remove(UpdateablePolicy policy, CodeSource cs, Principal principal, Permission permission) {
        PermissionCollection held = policy.getPrincipalPermissions(cs, principal, false);
        List implied = new ArrayList();
        for (java.util.Enumeration e = held == null ? Collections.emptyEnumeration() : held.elements(); e.hasMoreElements();) {
            Permission p = (Permission) e.nextElement();
            if (permission.equals(p) || permission.implies(p)) implied.add(p);
        }
        for (Iterator i = implied.iterator(); i.hasNext();) policy.removePermission(cs, principal, (Permission) i.next());
    }
}
