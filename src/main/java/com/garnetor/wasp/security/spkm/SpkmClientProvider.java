package com.garnetor.wasp.security.spkm;

import com.garnetor.security.client.PrincipalAuthenticatorImpl;
import com.garnetor.wasp.security.interceptor.ClientInterceptor;
import com.garnetor.wasp.security.providerbase.ClientProviderBase;

import java.util.Map;

/**
 * SPKM client credentials provider. This provider manages the client identities for requesting entity
 * via the SPKM security assertion. See {@link com.garnetor.wasp.security.interceptor.ClientInterceptor} for more details.
 *
 * @audience public
 * @exclude_diagram
 */
public class SpkmClientProvider extends ClientProviderBase {

  /**
   * Creates a new SPKM custom client.
   */
  public SpkmClientProvider() {
    this.names = ClientProviderBase.SPKM_CLIENT_NAMES;
    this.clientInterceptorName =
        "[system][http://ixretia.com/wasp/app/security_providers][GSSClientInterceptor]";
    this.authenticator = new PrincipalAuthenticatorImpl();
    // The SPKM server provider uses the same direction value 3 for both of its interceptors.
    this.clientInterceptorDirection = 3;
  }

  /**
   * Clears the contexts held by ClientInterceptor. The parameters are ignored.
   */
  public void resetContexts(Map parameters) {
    ClientInterceptor.resetContexts();
  }


  /**
   * Returns null, so this provider declares no properties interface.
   */
  public Class getPropertiesIface() {
    return null;
  }


}
