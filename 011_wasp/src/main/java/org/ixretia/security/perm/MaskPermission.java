package org.ixretia.security.perm;

import java.security.Permission;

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
