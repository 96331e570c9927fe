package org.ixretia.security.perm;

import java.security.Permission;

/**
 * A permission on a named target ("*" names every target) with a text of actions ("*" or none: all actions;
 * else a comma separated list). It implies a permission of the same class whose target it names and whose
 * actions it all holds.
 */
public abstract class NamedPermission extends Permission {
    private final String actions;

    protected NamedPermission(String name, String actions) {
        super(name == null ? "*" : name);
        this.actions = actions == null || actions.length() == 0 ? "*" : actions;
    }

    public boolean implies(Permission p) {
        if (p == null || p.getClass() != getClass()) return false;
        if (!getName().equals("*") && !getName().equals(p.getName())) return false;
        if (actions.equals("*")) return true;
        String[] asked = p.getActions().split(",");
        for (int i = 0; i < asked.length; i++) {
            if (!("," + actions + ",").contains("," + asked[i].trim() + ",")) return false;
        }
        return true;
    }

    /** Whether this permission holds the action on the target of p (of its class). */
    boolean impliesAction(Permission p, String action) {
        return p.getClass() == getClass() && (getName().equals("*") || getName().equals(p.getName()))
                && (actions.equals("*") || ("," + actions + ",").contains("," + action.trim() + ","));
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getName().equals(((Permission) o).getName())
                && actions.equals(((Permission) o).getActions());
    }

    public int hashCode() {
        return getName().hashCode() ^ actions.hashCode();
    }

    public String getActions() {
        return actions;
    }
}
