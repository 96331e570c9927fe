// Stand-in for the security core's credential of a private key (null when only the certificates are known) with
// its X.509 certificate chain, kept in a Subject's credentials.
package org.garnetor.security.jaas;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class PrivateKeyCertsCredential {
    private final PrivateKey privateKey;
    private final X509Certificate[] certificates;

    public PrivateKeyCertsCredential(PrivateKey privateKey, X509Certificate[] certificates) {
        this.privateKey = privateKey;
        this.certificates = certificates;
    }

    public PrivateKey getPrivateKey() { return privateKey; }

    /** The first certificate of the chain, the one of the key. */
    public X509Certificate getCertificate() { return certificates[0]; }
}
