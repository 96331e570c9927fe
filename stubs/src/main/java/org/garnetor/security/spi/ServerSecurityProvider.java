// Stand-in for the security core's server security provider interface.
package org.garnetor.security.spi;

import java.util.Map;

public interface ServerSecurityProvider extends ClientSecurityProvider {
    void setCurrentInitiating(Map params);

    void unsetCurrentInitiating(Map params);

    /** Makes the provider accept calls of the endpoint (params "WSCONTEXT_KEY", else the current one). */
    void setCurrentAccepting(Map params);

    void unsetCurrentAccepting(Map params);
}
