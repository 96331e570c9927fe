package com.garnetor.wasp.security.kerberos;

import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * The Kerberos settings of this JVM (the krb5 configuration, e.g. -Djava.security.krb5.conf=...).
 */
public class KDCConfig {
    private static final KDCConfig instance = new KDCConfig();

    public static KDCConfig getInstance() {
        return instance;
    }

    /** The default realm of the krb5 configuration; an IllegalArgumentException when it names none. */
    public String getDefaultRealm() {
        return new KerberosPrincipal("default").getRealm();
    }
}
