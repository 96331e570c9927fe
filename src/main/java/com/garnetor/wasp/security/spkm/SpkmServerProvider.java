package com.garnetor.wasp.security.spkm;

import com.garnetor.security.server.PrincipalAuthenticatorImpl;
import com.garnetor.wasp.security.interceptor.ClientInterceptor;
import com.garnetor.wasp.security.providerbase.ServerProviderBase;

import java.util.Map;

/**
 * SPKM server credentials provider. This provider manages the server identities for SPKM security assertion
 * processing. See {@link
 * com.garnetor.wasp.security.interceptor.ServerInterceptor} as well as {@link
 * com.garnetor.wasp.security.interceptor.ClientInterceptor}for more details.
 *
 * @audience public
 * @exclude_diagram
 */
public class SpkmServerProvider extends ServerProviderBase {


  /**
   * Initializes a new SPKM custom server.
   */
  public SpkmServerProvider() {
    this.names = ServerProviderBase.SPKM_SERVER_NAMES;
    this.serverInterceptorName =
        "[system][http://ixretia.com/wasp/app/security_providers][GSSServerInterceptor]";
    // This authenticator comes from the server package, unlike the client-side class of the same
    // simple name used by SpkmClientProvider.
    this.authenticator = new PrincipalAuthenticatorImpl();
    this.serverInterceptorDirection = 3;

    //nested client:
    clientInterceptorName =
        "[system][http://ixretia.com/wasp/app/security_providers][GSSClientInterceptor]";
    // The nested client uses the same GSS client interceptor and direction as SpkmClientProvider.
    clientInterceptorDirection = 3;
  }

  /**
   * Resets only the ClientInterceptor contexts. The parameters are ignored.
   */
  public void resetContexts(Map parameters) {
    ClientInterceptor.resetContexts();
  }

  public Class getPropertiesIface() {
    return null;
  }
}
