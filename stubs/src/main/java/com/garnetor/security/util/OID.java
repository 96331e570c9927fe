// Stand-in for the security core's object identifiers of algorithms (BouncyCastle's name tables).
package com.garnetor.security.util;

import com.garnetor.security.asn1.Asn1Exception;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class OID {
    /** The OID (dotted) of a signature algorithm name such as "SHA256withRSA". */
    public static String getAlgOid(String name) throws Asn1Exception {
        try {
            return new DefaultSignatureAlgorithmIdentifierFinder().find(name).getAlgorithm().getId();
        } catch (IllegalArgumentException e) {
            throw new Asn1Exception("unknown algorithm " + name);
        }
    }

    /** The algorithm name of an OID (dotted), for java.security.Signature. */
    public static String getAlgName(String oid) {
        return new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(oid));
    }
}
