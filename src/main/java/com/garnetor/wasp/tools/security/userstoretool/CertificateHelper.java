package com.garnetor.wasp.tools.security.userstoretool;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * Reads certificates from files.
 */
public class CertificateHelper {

    /**
     * The X.509 certificates of the stream (DER or PEM, one after another, or a PKCS#7 chain), in their order.
     */
    public static Certificate[] deserializeCertificateChain(InputStream is) throws CertificateException {
        Collection certificates = CertificateFactory.getInstance("X.509").generateCertificates(is);
        if (certificates.isEmpty()) {
            throw new CertificateException("No certificate found");
        }
        return (Certificate[]) certificates.toArray(new Certificate[0]);
    }
}
