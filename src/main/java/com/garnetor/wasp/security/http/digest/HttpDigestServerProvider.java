/*
 * Server security provider for HttpDigest. It also registers the client interceptor, which lets
 * the client side see 401 responses. Its properties interface is HttpDigestConfig, and its context
 * reset does nothing.
 */
package com.garnetor.wasp.security.http.digest;

import com.garnetor.wasp.security.providerbase.PrincipalAuthenticatorBase;
import com.garnetor.wasp.security.providerbase.ServerProviderBase;

import java.util.Map;

public class HttpDigestServerProvider extends ServerProviderBase
    {

    public HttpDigestServerProvider() {
        names = HTTP_DIGEST_SERVER_NAMES;
        serverInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][HttpDigestServerInterceptor]";
        authenticator = new PrincipalAuthenticatorBase( "HttpDigest", "NamePasswordNoAN", true);
        serverInterceptorDirection = 3;
        
        /*
         * These interceptors are needed at the client side to detect 401 error codes.
         */ 
        clientInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][HttpDigestClientInterceptor]";
        clientInterceptorDirection = 3;
    }

    /**
     * Parameters are ignored. The static client cache is cleared only through
     * HttpDigestClientProvider.resetContexts.
     */
    public void resetContexts(Map parameters) {
        // Ignore.
    }
    
	public Class getPropertiesIface() {
		return org.garnetor.wasp.security.http.digest.HttpDigestConfig.class;
	}
	
}
