// Stand-in for the security core's PKCS#10 library: the subject and public key of a certification request.
package com.garnetor.security.pkcs;

import com.garnetor.security.x509.SubjectPublicKeyInfo;
import com.garnetor.security.x509.X500Name;

public class CertificationRequestInfo {
    private final X500Name subject;
    private final SubjectPublicKeyInfo publicKey;

    CertificationRequestInfo(X500Name subject, SubjectPublicKeyInfo publicKey) {
        this.subject = subject;
        this.publicKey = publicKey;
    }

    public X500Name getSubject() { return subject; }

    public SubjectPublicKeyInfo getSubjectPKInfo() { return publicKey; }
}
