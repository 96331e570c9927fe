/*
 * Client security provider that registers the HttpDigest client interceptor and authenticator and
 * clears the shared digest context cache on request.
 */
package com.garnetor.wasp.security.http.digest;

import com.garnetor.wasp.security.providerbase.ClientProviderBase;
import com.garnetor.wasp.security.providerbase.PrincipalAuthenticatorBase;

import java.util.Map;

public class HttpDigestClientProvider extends ClientProviderBase {
    
    public HttpDigestClientProvider() {
        names = HTTP_DIGEST_CLIENT_NAMES;
        clientInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][HttpDigestClientInterceptor]";
        // The provider name HttpDigest is the one getClientCredentials looks for among the
        // caller's credentials.
        authenticator = new PrincipalAuthenticatorBase( "HttpDigest", "NamePasswordNoAN", true); 
        clientInterceptorDirection = 3;
    }    
    
    /**
     * The parameters are ignored; every cached context for every URI and user is dropped.
     */
    public void resetContexts(Map parameters) {
        ClientInterceptor.resetContexts();
    }

	public Class getPropertiesIface() {
		return null;
	}

}
