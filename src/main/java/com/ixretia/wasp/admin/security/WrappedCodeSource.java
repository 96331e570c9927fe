/*
 * Carries a CodeSource as just its location URL in string form, so it can travel as a bean and be
 * turned back into a CodeSource; certificates are not carried either way.
 */
package com.ixretia.wasp.admin.security;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.cert.Certificate;

/**
 * A code source passed as its location.
 */
public class WrappedCodeSource {

    private String location;

    public WrappedCodeSource() {
    }

    public WrappedCodeSource(CodeSource codeSource) {
        this.location = codeSource.getLocation() == null ? null : codeSource.getLocation().toString();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public CodeSource toCodeSource() {
        try {
            // A null location gives a code source with no URL, and the certificates are always
            // null, so a signed source comes back unsigned.
            return new CodeSource(location == null ? null : new URL(location), (Certificate[]) null);
        } catch (MalformedURLException e) {
            // A string that is not a valid URL, for example one given to setLocation, fails only
            // here and not when it is stored.
            throw new IllegalArgumentException("Bad code source location " + location, e);
        }
    }
}
