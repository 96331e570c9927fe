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

    public String toString() {
        return name;
    }
}
