// Stand-in for the security core's X.509 library (here over BouncyCastle): a public key with its algorithm.
package com.garnetor.security.x509;

public class SubjectPublicKeyInfo {
    final org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

    public SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info) {
        this.info = info;
    }
}
