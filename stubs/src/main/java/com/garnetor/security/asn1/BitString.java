// Stand-in for the security core's ASN.1 library (here over BouncyCastle): a BIT STRING of whole bytes.
package com.garnetor.security.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;

public class BitString extends Asn1 {
    private final byte[] bytes;

    public BitString(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public byte[] encode() {
        try {
            return new DERBitString(bytes).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
