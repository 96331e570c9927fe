/*
 * ASN.1 proof-of-possession value: a sequence of the signature AlgorithmId followed by a BitString
 * holding the signature bytes. One constructor builds it from an algorithm name and a signature,
 * and the others decode an encoding and read both fields back out. CAImpl.updateKey decodes it and
 * uses getSigAlgName to choose the verifying Signature.
 */
package com.garnetor.wasp.security.ca;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.util.OID;
import com.garnetor.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SignaturePOP extends Sequence {

    private AlgorithmId algId;
    private byte[] signature;

    public SignaturePOP(String algName, byte[] signature) {
        try {
            algId = new AlgorithmId(OID.getAlgOid(algName));
        } catch (Asn1Exception e) {
        }
        // An algorithm name that cannot be mapped to an OID leaves algId null and ends in this
        // RuntimeException.
        if (algId == null) {
            throw new RuntimeException("Invalid algorithm name");
        }
        addComponent(algId);
        this.signature = signature;
        addComponent(new BitString(this.signature));
    }

    public SignaturePOP(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public SignaturePOP(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    public void init(InputStream encoded) throws Asn1Exception
    {
        doDecode(encoded);
        // Components are read by position, so the encoding must hold the AlgorithmId first and the
        // BitString second.
        algId = new AlgorithmId(((Sequence)components.get(0)).encode());
        signature = ((BitString)components.get(1)).getBytes();
    }

    public String getSigAlgName() {
        return OID.getAlgName(algId.getOid());
    }

    public AlgorithmId getSigAlgId() {
        return algId;
    }

    public byte[] getSignature() {
        return signature;
    }
}
