package org.ixretia.wasp.mgmt.preferences;

/**
 * Describes a group of server preferences: its name, the configuration entry it is kept in
 * (<type name="typeSpecific">) and the interface that reads it.
 */
public class PrefsMetadata {
    public String name;
    public String type;
    public String typeSpecific;
    public String configurationIface;

    /** Equal when every field is equal, so a copy sent back by a client names the same group. */
    public boolean equals(Object o) {
        if (!(o instanceof PrefsMetadata)) {
            return false;
        }
        PrefsMetadata m = (PrefsMetadata) o;
        return same(name, m.name) && same(type, m.type) && same(typeSpecific, m.typeSpecific)
                && same(configurationIface, m.configurationIface);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public String toString() {
        return name;
    }
}
