/*
 * Holds the GSS context used by the message wrappers; each subclass decides what dispose releases.
 */
package com.garnetor.wasp.security.kerberos;

import org.ietf.jgss.GSSContext;

public abstract class KrbContext {
    protected GSSContext gssContext;
    public abstract void dispose();
}
