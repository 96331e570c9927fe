package com.garnetor.wasp.security.ca;

public interface CAIface {

    // Signs the certificate request (request in PKCS#10 format)
    // and returns certificate in X509 format.
    // Throws CAException exception if certificate request can't be
    // signed.
    public byte[] requestCertificate(byte[] request)
            throws CAException;

    // Updates existing certificate with new public key.
    // request: updated public key encoded in PKCS#10 format
    // signaturePOP: signature of the ASN1 encoded request
    //               encoded in ASN1 sequence consisting of signature
    //               algorithm OID and signature.
    public byte[] updateKey(byte[] request, byte[] signaturePOP)
            throws CAException;
}
