// Stand-in for the security core's key credential: a private key and its certificate chain, kept in the
// private credentials of a Subject.
package com.garnetor.security.spkm;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class GSSCredentialImpl {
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
}
