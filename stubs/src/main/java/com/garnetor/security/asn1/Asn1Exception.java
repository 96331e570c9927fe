// Stand-in for the security core's ASN.1 library (here over BouncyCastle): an encoding that cannot be read.
package com.garnetor.security.asn1;

public class Asn1Exception extends Exception {
    public Asn1Exception(String message) {
        super(message);
    }
}
