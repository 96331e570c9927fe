// Stand-in for the security core's principal: an identity by name.
package org.garnetor.security;

import java.security.Principal;

public class WASPPrincipal implements Principal, java.io.Serializable {
    private final String name;

    public WASPPrincipal(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean equals(Object o) { return o instanceof WASPPrincipal && name.equals(((WASPPrincipal) o).name); }

    public int hashCode() { return name.hashCode(); }

    public String toString() { return name; }
}
