// Stand-in for the security core's X.509 library: the to-be-signed part of a certificate (version 0 is v1,
// 2 is v3; unique ids and extensions are not kept).
package com.garnetor.security.x509;

import java.math.BigInteger;

public class TBSCertificate {
    final int version;
    final BigInteger serial;
    final String sigAlgName;
    final X500Name issuer;
    final Validity validity;
    final X500Name subject;
    final SubjectPublicKeyInfo publicKey;

    public TBSCertificate(int version, BigInteger serial, String sigAlgName, X500Name issuer, Validity validity,
            X500Name subject, SubjectPublicKeyInfo publicKey, Object issuerUniqueId, Object subjectUniqueId, Object extensions) {
        this.version = version;
        this.serial = serial;
        this.sigAlgName = sigAlgName;
        this.issuer = issuer;
        this.validity = validity;
        this.subject = subject;
        this.publicKey = publicKey;
    }

    public X500Name getSubject() {
        return subject;
    }
}
