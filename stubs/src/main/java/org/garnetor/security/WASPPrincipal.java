// Stand-in for the security core's principal of a user named in the policy and the user store.
package org.garnetor.security;

import java.security.Principal;

public class WASPPrincipal implements Principal, java.io.Serializable {
    private final String name;

    public WASPPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof WASPPrincipal && String.valueOf(name).equals(String.valueOf(((WASPPrincipal) o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public String toString() {
        return name;
    }
}
