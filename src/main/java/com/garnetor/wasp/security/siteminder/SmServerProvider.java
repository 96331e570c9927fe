/*
 * Server security provider that only accepts incoming credentials and refuses to initiate them.
 * The constructor fills the base class fields with the provider name, the interceptor name, an
 * authenticator bound to the HttpRequest login context and an incoming direction. The first
 * setCurrentAccepting call creates an SmInterceptor, loads it from the provider's configuration
 * and registers it in the interceptor repository before delegating to the base class.
 */
package com.garnetor.wasp.security.siteminder;

import com.garnetor.security.server.PrincipalAuthenticatorImpl;
import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.security.providerbase.ServerProviderBase;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.logging.Category;

public class SmServerProvider extends ServerProviderBase
{
  private static Category log =
      Category.getCategory("com.garnetor.wasp.security.siteminder.SmServerProvider");

  public static final String PROVIDER_NAME = "Siteminder";

  private static final String INTERCEPTOR_NAME = "SmInterceptor";

  /**
   * Guarded by the class lock in init and set only after registration succeeds, so a failed init
   * is retried on the next call.
   */
  private static boolean initialized = false;

  /**
   * Login context name shared with the interceptor when it builds received credentials.
   */
  public static final String LOGIN_CONTEXT_NAME = "HttpRequest";
  
  
  public SmServerProvider()
  {
    super();

    names = new String[] { PROVIDER_NAME };
    serverInterceptorName = INTERCEPTOR_NAME;
    authenticator = new PrincipalAuthenticatorImpl(PROVIDER_NAME
                                                           , LOGIN_CONTEXT_NAME);
    
    // incoming direction
    serverInterceptorDirection = 1;
  }
  
  public void resetContexts(Map parameters) {}

  /**
   * This provider offers no properties interface.
   */
  public Class getPropertiesIface()
  {
    return null;
  }

  

  /**
   * Initiating calls and the plain set and unset calls are refused, because the provider works
   * only in the accepting role.
   */
  public void setCurrent(Map parameters)
  {
    throw new UnsupportedOperationException("SiteMinder security provider cannot be set as an initiating provider");
  }

  public void unsetCurrent(Map parameters) { throw new
      UnsupportedOperationException(); }

  public void setCurrentInitiating(Map parameters)
  {
    throw new UnsupportedOperationException("SiteMinder security provider cannot be set as an initiating provider");
  }

  public void unsetCurrentInitiating(Map parameters) { throw new
      UnsupportedOperationException(); }

  private static Configurable getConfig()
  {
    Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    return Configurator.getConfigurable("securityProviderPreferences", PROVIDER_NAME);
  }

  /**
   * The unsynchronized check in setCurrentAccepting is repeated here under the lock, so concurrent
   * first calls register only one interceptor.
   */
  private static synchronized void init()
  {
    if (!initialized)
    {
      SmInterceptor interceptor = new SmInterceptor();
      try
      {
        interceptor.load(getConfig());
      } catch (WaspInternalException wie)
      {
        // A configuration failure is rethrown unchecked and leaves initialized false.
        throw new RuntimeWrappedException(wie);
      }

      InterceptorRepositoryImpl repo = (InterceptorRepositoryImpl) Context
              .getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");

      repo.addInterceptor(INTERCEPTOR_NAME, interceptor);
      initialized = true;
    }
  }

  public void setCurrentAccepting(Map parameters)
  {
    if (!initialized) init();
    super.setCurrentAccepting(parameters);
  }

  public void unsetCurrentAccepting(Map parameters)
  {
    // The interceptor is not removed here, so it stays registered for later calls.
    super.unsetCurrentAccepting(parameters);
  }

}
