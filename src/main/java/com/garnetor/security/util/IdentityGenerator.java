/*
 * Builds an RSA key pair and a self-signed X.509 certificate with BouncyCastle, keeping both in
 * fields. generate must run first: before it, or after it throws, getPrivateKey returns null and
 * getCertificateChain returns a one-element array holding null.
 */
package com.garnetor.security.util;

import com.garnetor.security.x509.X500Name;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes an identity: an RSA key pair and a self-signed certificate of it, for the distinguished name given
 * (or CN=alias), valid for a year.
 */
public class IdentityGenerator {

    private final String alias;
    private final X500Name name;
    /**
     * Both stay null until generate completes; a later generate call replaces them.
     */
    private PrivateKey privateKey;
    private X509Certificate certificate;

    public IdentityGenerator(String alias) {
        this(alias, null);
    }

    public IdentityGenerator(String alias, X500Name name) {
        this.alias = alias;
        this.name = name;
    }

    public void generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, Random.getRandom());
        KeyPair pair = generator.generateKeyPair();
        // A given name is re-parsed from its getName string; otherwise the subject is CN=alias, so
        // alias "server" gives CN=server. The builder uses this subject as the issuer too, which
        // makes the certificate self-signed.
        org.bouncycastle.asn1.x500.X500Name subject = name != null
            ? new org.bouncycastle.asn1.x500.X500Name(name.getName())
            : new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, alias).build();
        long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds. Validity starts 60000 ms before
        // now and ends 365*24*3600*1000 = 31536000000 ms after; the 365L keeps that product in
        // long arithmetic so it does not overflow int.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
            BigInteger.valueOf(now), new Date(now - 60000L), new Date(now + 365L * 24 * 3600 * 1000), subject, pair.getPublic());
        // Signed with SHA256withRSA using the new pair's own private key.
        certificate = new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        privateKey = pair.getPrivate();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Builds a new one-element array on every call; the chain holds only the self-signed
     * certificate, with no CA above it.
     */
    public Certificate[] getCertificateChain() {
        return new Certificate[] {certificate};
    }
}
