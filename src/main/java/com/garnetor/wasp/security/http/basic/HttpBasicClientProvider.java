/*
 * Fills the inherited ClientProviderBase fields for the client side of HTTP Basic: provider names,
 * the interceptor to use under its bracketed name, and an authenticator for the HttpBasic
 * provider.
 */
package com.garnetor.wasp.security.http.basic;

import com.garnetor.wasp.security.providerbase.ClientProviderBase;
import com.garnetor.wasp.security.providerbase.PrincipalAuthenticatorBase;

import java.util.Map;

/**
 *  Defines client security provider and the interceptor
 *  @see com.garnetor.wasp.security.http.basic.ClientInterceptor
 */

public class HttpBasicClientProvider extends ClientProviderBase {

    public HttpBasicClientProvider() {

        names = ClientProviderBase.HTTP_BASIC_CLIENT_NAMES;

        clientInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][HttpBasicClientInterceptor]";

        authenticator = new PrincipalAuthenticatorBase("HttpBasic", "NamePasswordNoAN", true);

        clientInterceptorDirection = 2;
    }

    /**
     * Nothing is kept per context, so there is nothing to reset.
     */
    public void resetContexts(Map parameters) {
    }

    /**
     * @see org.garnetor.security.spi.ClientSecurityProvider#getPropertiesIface()
     */
    public Class getPropertiesIface() {
        return null;
    }
}
