package com.ixretia.wasp.management.console.web.data;

import java.security.cert.X509Certificate;

/**
 * A certificate of a key's chain and whether the key store trusts it.
 */
public class UserCerficatesData {

    X509Certificate certificate;
    boolean trusted;

    public UserCerficatesData(X509Certificate certificate, boolean trusted) {
        this.certificate = certificate;
        this.trusted = trusted;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public boolean getTrusted() {
        return trusted;
    }
}
