package org.ixretia.security.perm;

import java.security.Permission;
import java.util.Arrays;

/**
 * A permission on a named target (a service endpoint path, service instance or package name; "*" names
 * every target) for a set of actions given as a bit mask. It implies a permission of the same class whose
 * target it names and whose actions it all holds.
 */
public abstract class MaskPermission extends Permission {
    private final int mask;

    protected MaskPermission(String name, int mask) {
        super(name == null ? "*" : name);
        this.mask = mask;
    }

    /**
     * The mask of a comma separated list of actions: the i-th of the permission's action names is bit i
     * (1 &lt;&lt; i); a number is the mask itself.
     */
    protected static int mask(String actions, String... actionNames) {
        if (actions.matches("\\d+")) return Integer.parseInt(actions);
        int mask = 0;
        for (String action : actions.split(",")) {
            int bit = Arrays.asList(actionNames).indexOf(action.trim());
            if (bit < 0) throw new IllegalArgumentException("unknown action " + action);
            mask |= 1 << bit;
        }
        return mask;
    }

    public int getMask() {
        return mask;
    }

    public boolean implies(Permission p) {
        if (p == null || p.getClass() != getClass()) {
            return false;
        }
        MaskPermission m = (MaskPermission) p;
        return (getName().equals("*") || getName().equals(m.getName())) && (mask & m.mask) == m.mask;
    }

    /** The mask this permission holds on the target of p (of its class): its own where it names the target, else 0. */
    int maskOn(Permission p) {
        return p.getClass() == getClass() && (getName().equals("*") || getName().equals(p.getName())) ? mask : 0;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getName().equals(((MaskPermission) o).getName())
                && mask == ((MaskPermission) o).mask;
    }

    public int hashCode() {
        return getName().hashCode() ^ mask;
    }

    public String getActions() {
        return Integer.toString(mask);
    }
}
