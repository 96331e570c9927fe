// Stand-in for the security core's X.509 library (here over BouncyCastle): a certificate read from its encoding
// or made by signing a TBSCertificate with the issuer's key.
package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1Exception;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Parsing fills a TBSCertificate with only the version (the holder's version minus one), serial,
 * issuer, subject and key. Signing builds a v1 certificate for version 0 and a v3 certificate for
 * any other version, and getTBSCertificate returns the TBSCertificate it was given.
 */
public class Certificate {
    private final X509CertificateHolder holder;
    private final TBSCertificate tbs;

    public Certificate(byte[] encoded) throws Asn1Exception {
        try {
            holder = new X509CertificateHolder(encoded);
        } catch (IOException | RuntimeException e) {
            throw new Asn1Exception("not a certificate: " + e.getMessage());
        }
        tbs = new TBSCertificate(holder.getVersionNumber() - 1, holder.getSerialNumber(), null, new X500Name(holder.getIssuer()),
                null, new X500Name(holder.getSubject()), new SubjectPublicKeyInfo(holder.getSubjectPublicKeyInfo()), null, null, null);
    }

    public Certificate(TBSCertificate tbs, PrivateKey issuerKey) {
        this.tbs = tbs;
        try {
            ContentSigner signer = new JcaContentSignerBuilder(tbs.sigAlgName).build(issuerKey);
            if (tbs.version == 0)
                holder = new X509v1CertificateBuilder(tbs.issuer.name, tbs.serial, tbs.validity.notBefore, tbs.validity.notAfter,
                        tbs.subject.name, tbs.publicKey.info).build(signer);
            else
                holder = new X509v3CertificateBuilder(tbs.issuer.name, tbs.serial, tbs.validity.notBefore, tbs.validity.notAfter,
                        tbs.subject.name, tbs.publicKey.info).build(signer);
        } catch (OperatorCreationException e) {
            throw new IllegalArgumentException("cannot sign with " + tbs.sigAlgName + ": " + e.getMessage(), e);
        }
    }

    public TBSCertificate getTBSCertificate() {
        return tbs;
    }

    public byte[] encode() {
        try {
            return holder.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
