// Stand-in for the security core's facade: whether an endpoint requires authorization (kept in its context data),
// and a provider's settings (<securityProviderPreferences name="provider"> in wasp/conf).
package org.garnetor.wasp;

import java.security.NoSuchProviderException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.server.WSContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class WaspSecurity {
    public static final String AUTHORIZATION_REQUIRED = "security.authorizationRequired";

    public static void setAuthorizationRequired(WSContext context, boolean required) throws NoSuchProviderException {
        context.getContextData().put(AUTHORIZATION_REQUIRED, Boolean.valueOf(required));
    }

    /** The settings of the provider, or null; the same for every endpoint. */
    public static Configurable getProviderProperties(ServiceEndpointContext endpoint, String provider) {
        return Configurator.getConfigurable("securityProviderPreferences", provider);
    }
}
