// Stand-in for the security core's X.509 library: a validity period from now for a number of days.
package com.garnetor.security.x509;

import java.util.Date;

public class Validity {
    final Date notBefore;
    final Date notAfter;

    public Validity(int days) {
        notBefore = new Date();
        notAfter = new Date(notBefore.getTime() + days * 86400000L);
    }
}
