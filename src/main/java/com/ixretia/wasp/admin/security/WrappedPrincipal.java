/*
 * Carries a Principal by its name only and rebuilds it as a WASPPrincipal, so the original
 * principal class is not kept.
 */
package com.ixretia.wasp.admin.security;

import java.security.Principal;

import org.garnetor.security.WASPPrincipal;

/**
 * A principal passed by name.
 */
public class WrappedPrincipal {

    private String name;

    public WrappedPrincipal() {
    }

    public WrappedPrincipal(Principal principal) {
        this.name = principal == null ? null : principal.getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Principal toPrincipal() {
        return new WASPPrincipal(name);
    }

    public boolean equals(Object o) {
        // String.valueOf turns a null name into "null", so two null names are equal, and a null
        // name also equals the name "null". hashCode maps names the same way, which keeps the two
        // methods consistent.
        return o instanceof WrappedPrincipal && String.valueOf(name).equals(String.valueOf(((WrappedPrincipal) o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }
}
