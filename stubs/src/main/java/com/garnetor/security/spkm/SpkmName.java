// Stand-in for the security core's SPKM mechanism: a GSS name (a user or service name, or the CN of a certificate).
package com.garnetor.security.spkm;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import java.security.cert.X509Certificate;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SpkmName implements GSSName {
    private final String name;
    private final Oid type;

    public SpkmName(String name, Oid type) {
        this.name = name;
        this.type = type == null ? NT_USER_NAME : type;
    }

    /** The name of the certificate's subject: its CN, else the whole subject DN. */
    static SpkmName of(X509Certificate certificate) {
        String dn = certificate.getSubjectX500Principal().getName();
        try {
            for (Rdn rdn : new LdapName(dn).getRdns())
                if (rdn.getType().equalsIgnoreCase("CN")) return new SpkmName(String.valueOf(rdn.getValue()), NT_USER_NAME);
        } catch (javax.naming.InvalidNameException e) {
            // the DN as it is
        }
        return new SpkmName(dn, NT_USER_NAME);
    }

    public boolean equals(GSSName another) { return another != null && name.equals(another.toString()); }

    public boolean equals(Object another) { return another instanceof GSSName && equals((GSSName) another); }

    public int hashCode() { return name.hashCode(); }

    public GSSName canonicalize(Oid mech) { return this; }

    public byte[] export() { return name.getBytes(java.nio.charset.StandardCharsets.UTF_8); }

    public String toString() { return name; }

    public Oid getStringNameType() { return type; }

    public boolean isAnonymous() { return false; }

    public boolean isMN() { return true; }
}
