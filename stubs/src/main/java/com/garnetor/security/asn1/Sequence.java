// Stand-in for the security core's ASN.1 library (here over BouncyCastle): a SEQUENCE of components; decoding
// makes nested sequences Sequence, bit strings BitString and any other value a raw component.
package com.garnetor.security.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class Sequence extends Asn1 {
    protected List components = new ArrayList();

    public Sequence() {
    }

    /** Reads a DER SEQUENCE. */
    public Sequence(byte[] encoded) throws Asn1Exception {
        doDecode(new java.io.ByteArrayInputStream(encoded));
    }

    public void addComponent(Asn1 component) {
        components.add(component);
    }

    /** Reads the components of a DER SEQUENCE from the stream. */
    protected void doDecode(InputStream in) throws Asn1Exception {
        ASN1Primitive p;
        try {
            p = new ASN1InputStream(in).readObject();
        } catch (IOException e) {
            throw new Asn1Exception("cannot read ASN.1: " + e.getMessage());
        }
        if (!(p instanceof ASN1Sequence)) throw new Asn1Exception("not an ASN.1 SEQUENCE");
        components.clear();
        for (ASN1Encodable e : (ASN1Sequence) p) components.add(component(e.toASN1Primitive()));
    }

    private static Asn1 component(ASN1Primitive p) throws Asn1Exception {
        if (p instanceof ASN1BitString) return new BitString(((ASN1BitString) p).getOctets());
        byte[] der = der(p);
        if (p instanceof ASN1Sequence) return new Sequence(der);
        return new Asn1() {
            public byte[] encode() { return der; }
        };
    }

    static byte[] der(ASN1Primitive p) {
        try {
            return p.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encode() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Object c : components) {
            try {
                v.add(ASN1Primitive.fromByteArray(((Asn1) c).encode()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return der(new DERSequence(v));
    }
}
