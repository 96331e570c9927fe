// Stand-in for the security core's credentials: an authenticated (or asserted) identity of a provider.
package org.garnetor.security;

import javax.security.auth.Subject;

public interface Credentials {
    String getProviderName();

    Subject getSubject();

    /** 0 when the login succeeded. */
    int getAuthenticationStatus();
}
