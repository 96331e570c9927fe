/*
 * Fills the inherited ServerProviderBase fields for HTTP Basic on the server, naming a server
 * interceptor as well as the same client interceptor and direction that HttpBasicClientProvider
 * uses, plus an HttpBasic authenticator built with the same arguments.
 */
package com.garnetor.wasp.security.http.basic;

import com.garnetor.wasp.security.providerbase.PrincipalAuthenticatorBase;
import com.garnetor.wasp.security.providerbase.ServerProviderBase;

import java.util.Map;

/**
 *  Defines server security provider and interceptor and client interceptor too
 *  @see com.garnetor.wasp.security.http.basic.ServerInterceptor
 *  @see com.garnetor.wasp.security.http.basic.ClientInterceptor
 */

public class HttpBasicServerProvider extends ServerProviderBase {

    public HttpBasicServerProvider() {

        names = ServerProviderBase.HTTP_BASIC_SERVER_NAMES;
        serverInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][HttpBasicServerInterceptor]";
        authenticator = new PrincipalAuthenticatorBase("HttpBasic", "NamePasswordNoAN", true);
        serverInterceptorDirection = 3;

        clientInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][HttpBasicClientInterceptor]";
        clientInterceptorDirection = 2;

    }

    /**
     * Keeps no context state, so there is nothing to reset; getPropertiesIface likewise returns
     * null, giving no properties interface.
     */
    public void resetContexts(Map parameters) {
    }

    /**
     * @see org.garnetor.security.spi.ServerSecurityProvider#getPropertiesIface()
     */
    public Class getPropertiesIface() {
        return null;
    }
}
