// Stand-in for the security core's PKCS#10 library (here over BouncyCastle): a certification request read from
// its DER encoding.
package com.garnetor.security.pkcs;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.x509.SubjectPublicKeyInfo;
import com.garnetor.security.x509.X500Name;

import java.io.IOException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CertificationRequest {
    private final PKCS10CertificationRequest request;

    public CertificationRequest(byte[] encoded) throws Asn1Exception {
        try {
            request = new PKCS10CertificationRequest(encoded);
        } catch (IOException | RuntimeException e) {
            throw new Asn1Exception("not a PKCS#10 certification request: " + e.getMessage());
        }
    }

    public CertificationRequestInfo getRequestInfo() {
        return new CertificationRequestInfo(new X500Name(request.getSubject().toString()),
                new SubjectPublicKeyInfo(request.getSubjectPublicKeyInfo()));
    }

    public byte[] encode() {
        try {
            return request.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
