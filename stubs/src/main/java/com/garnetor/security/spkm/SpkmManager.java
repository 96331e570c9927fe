// Stand-in for the security core's SPKM mechanism (RFC 2025 names it; no served package implements it): the GSS
// manager making its names and contexts; the credentials are key store keys (GSSCredentialImpl).
package com.garnetor.security.spkm;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSSManager that makes contexts only from a GSSCredentialImpl passed in: every createCredential
 * call throws NO_CRED instead of acquiring default credentials, importing a context and adding
 * providers throw UNAVAILABLE, and the mech arguments of createName and getNamesForMech are
 * ignored.
 */
public class SpkmManager extends GSSManager {
    /** SPKM-1 (RFC 2025). */
    public static final Oid SPKM;

    static {
        try {
            SPKM = new Oid("1.3.6.1.5.5.1.1");
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Oid[] getMechs() { return new Oid[] {SPKM}; }

    public Oid[] getNamesForMech(Oid mech) { return new Oid[] {GSSName.NT_USER_NAME}; }

    public Oid[] getMechsForName(Oid nameType) { return getMechs(); }

    public GSSName createName(String nameStr, Oid nameType) { return new SpkmName(nameStr, nameType); }

    public GSSName createName(byte[] name, Oid nameType) {
        return new SpkmName(new String(name, java.nio.charset.StandardCharsets.UTF_8), nameType);
    }

    public GSSName createName(String nameStr, Oid nameType, Oid mech) { return createName(nameStr, nameType); }

    public GSSName createName(byte[] name, Oid nameType, Oid mech) { return createName(name, nameType); }

    public GSSCredential createCredential(int usage) throws GSSException { throw new GSSException(GSSException.NO_CRED); }

    public GSSCredential createCredential(GSSName name, int lifetime, Oid mech, int usage) throws GSSException {
        throw new GSSException(GSSException.NO_CRED);
    }

    public GSSCredential createCredential(GSSName name, int lifetime, Oid[] mechs, int usage) throws GSSException {
        throw new GSSException(GSSException.NO_CRED);
    }

    /** An initiating context with the key credential (a GSSCredentialImpl) towards the peer. */
    public GSSContext createContext(GSSName peer, Oid mech, GSSCredential credential, int lifetime) throws GSSException {
        return new SpkmContext(credential(credential), peer, lifetime);
    }

    /** An accepting context with the key credential (a GSSCredentialImpl). */
    public GSSContext createContext(GSSCredential credential) throws GSSException {
        return new SpkmContext(credential(credential), null, GSSContext.INDEFINITE_LIFETIME);
    }

    public GSSContext createContext(byte[] interProcessToken) throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    public void addProviderAtFront(Provider p, Oid mech) throws GSSException { throw new GSSException(GSSException.UNAVAILABLE); }

    public void addProviderAtEnd(Provider p, Oid mech) throws GSSException { throw new GSSException(GSSException.UNAVAILABLE); }

    private static GSSCredentialImpl credential(GSSCredential credential) throws GSSException {
        if (!(credential instanceof GSSCredentialImpl)) throw new GSSException(GSSException.NO_CRED, 1, "no SPKM key credential");
        return (GSSCredentialImpl) credential;
    }
}
