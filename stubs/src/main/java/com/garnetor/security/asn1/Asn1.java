// Stand-in for the security core's ASN.1 library (here over BouncyCastle): an ASN.1 value and its DER encoding.
package com.garnetor.security.asn1;

public abstract class Asn1 {
    public abstract byte[] encode();
}
