// Stand-in for the security core's key credential: a private key and its certificate chain, kept in the
// private credentials of a Subject; the GSS credential of the SPKM mechanism stand-in (its name is the
// certificate's CN, usable to initiate and to accept).
package com.garnetor.security.spkm;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSCredentialImpl implements GSSCredential {
    private final PrivateKey key;
    private final X509Certificate[] certificates;

    public GSSCredentialImpl(PrivateKey key, X509Certificate[] certificates) {
        this.key = key;
        this.certificates = certificates;
    }

    public PrivateKey getKey() { return key; }

    /** The end certificate of the chain. */
    public X509Certificate getCertificate() { return certificates[0]; }

    public X509Certificate[] getCertificates() { return certificates; }

    public void dispose() {}

    public GSSName getName() { return SpkmName.of(getCertificate()); }

    public GSSName getName(Oid mech) { return getName(); }

    /** Seconds until the certificate expires. */
    public int getRemainingLifetime() {
        return (int) Math.max(0, (getCertificate().getNotAfter().getTime() - System.currentTimeMillis()) / 1000);
    }

    public int getRemainingInitLifetime(Oid mech) { return getRemainingLifetime(); }

    public int getRemainingAcceptLifetime(Oid mech) { return getRemainingLifetime(); }

    public int getUsage() { return INITIATE_AND_ACCEPT; }

    public int getUsage(Oid mech) { return INITIATE_AND_ACCEPT; }

    public Oid[] getMechs() { return new Oid[] {SpkmManager.SPKM}; }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage) throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }
}
