// Stand-in for the security core's client security provider interface.
package org.garnetor.security.spi;

import java.util.Map;
import java.util.Properties;

import org.garnetor.security.PrincipalAuthenticator;

public interface ClientSecurityProvider {
    String[] getNames();

    PrincipalAuthenticator getAuthenticator();

    Properties getProperties();

    Class getPropertiesIface();

    void resetContexts(Map params);

    /** Makes the provider current for the client named by params ("WebServiceStub"). */
    void setCurrent(Map params);

    void unsetCurrent(Map params);
}
