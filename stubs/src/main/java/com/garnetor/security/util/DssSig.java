// Stand-in for the security core's DSA signature value: the DER SEQUENCE of the integers r and s (over BouncyCastle).
package com.garnetor.security.util;

import com.garnetor.security.asn1.Asn1;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class DssSig extends Asn1 {
    private final BigInteger r;
    private final BigInteger s;

    /** Reads the DER encoding of a DSA signature. */
    public DssSig(byte[] encoded) {
        ASN1Sequence sequence = ASN1Sequence.getInstance(encoded);
        this.r = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue();
        this.s = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue();
    }

    public DssSig(BigInteger r, BigInteger s) {
        this.r = r;
        this.s = s;
    }

    public BigInteger getR() { return r; }

    public BigInteger getS() { return s; }

    public byte[] encode() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        try {
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
