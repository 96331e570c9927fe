// Stand-in for the security core's X.509 library (here over BouncyCastle): an AlgorithmIdentifier.
package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Wraps a BouncyCastle AlgorithmIdentifier that is built from a dotted OID or parsed from its
 * encoding, and turns parse failures into Asn1Exception.
 */
public class AlgorithmId extends Sequence {
    private final AlgorithmIdentifier id;

    /** The algorithm of the OID (dotted), without parameters (NULL). */
    public AlgorithmId(String oid) throws Asn1Exception {
        if (oid == null) throw new Asn1Exception("no algorithm OID");
        id = new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE);
    }

    public AlgorithmId(byte[] encoded) throws Asn1Exception {
        try {
            id = AlgorithmIdentifier.getInstance(encoded);
        } catch (IllegalArgumentException e) {
            throw new Asn1Exception("not an AlgorithmIdentifier: " + e.getMessage());
        }
    }

    public String getOid() {
        return id.getAlgorithm().getId();
    }

    public byte[] encode() {
        try {
            return id.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
