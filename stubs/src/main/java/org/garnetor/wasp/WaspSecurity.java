// Stand-in for the security core's facade: whether an endpoint requires authorization (kept in its context data).
package org.garnetor.wasp;

import java.security.NoSuchProviderException;

import org.garnetor.wasp.server.WSContext;

public class WaspSecurity {
    public static final String AUTHORIZATION_REQUIRED = "security.authorizationRequired";

    public static void setAuthorizationRequired(WSContext context, boolean required) throws NoSuchProviderException {
        context.getContextData().put(AUTHORIZATION_REQUIRED, Boolean.valueOf(required));
    }
}
