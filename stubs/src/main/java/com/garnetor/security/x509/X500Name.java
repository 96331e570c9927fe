// Stand-in for the security core's X.509 library (here over BouncyCastle): a distinguished name.
package com.garnetor.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

/**
 * Wraps a BouncyCastle X500Name; toString and getName both give its string form.
 */
public class X500Name {
    final org.bouncycastle.asn1.x500.X500Name name;

    X500Name(org.bouncycastle.asn1.x500.X500Name name) {
        this.name = name;
    }

    public X500Name(String name) {
        this(new org.bouncycastle.asn1.x500.X500Name(name));
    }

    public String getName() {
        return name.toString();
    }

    public byte[] encode() {
        try {
            return name.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return getName();
    }
}
