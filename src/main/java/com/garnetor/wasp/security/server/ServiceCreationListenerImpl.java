/*
 * Applies security settings to a newly created service endpoint. serviceCreated first looks up a
 * binding configuration keyed by the endpoint path. When one exists, configureSecurity sets the
 * initiating and accepting providers on the shared security Current, authenticates the configured
 * identities and installs their credentials, and sets whether authorization is required. Settings
 * the binding leaves out fall back to the global securityPreferences/main configuration. If no
 * binding is found at all, defaultConfig applies only those global provider settings.
 */
package com.garnetor.wasp.security.server;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.server.config.ServiceBindingConfig;

import java.security.NoSuchProviderException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.server.Current;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.config.EndpointCreationListener;
import org.garnetor.wasp.server.WSContext;

public class ServiceCreationListenerImpl implements EndpointCreationListener
{
  private static final String NO_DEFAULT = "no";

  private static final Category log =
      Category.getCategory("com.garnetor.wasp.security.server.ServiceCreationListenerImpl");

  /**
   * Runs when an endpoint is created; when configureSecurity returns false because the path has no
   * binding configuration, only the global provider defaults are applied.
   */
  public void serviceCreated()
  {
    if (!configureSecurity())
    {
      defaultConfig();
    }
  }

  /**
   * Lazily filled cache of the binding configuration class used to narrow configurables; it is set
   * on first use by loadClass.
   */
  static Class serviceBindingConfigClass;

  /**
   * Lazily filled cache of the global security module configuration class, shared by the three
   * default methods.
   */
  static Class securityModuleConfigClass;

  /**
   * Returns false only when neither a ServiceBinding nor a GetServiceBinding configuration exists
   * for the current endpoint path; otherwise it applies the binding and returns true, even if some
   * identity associations fail.
   */
  private boolean configureSecurity()
  {
    org.garnetor.security.server.Current current = org.garnetor.security.server.Current
        .getInstance();
    WSContext wsC = WSContext.getInstance();
    String uri = wsC.getPath();

    // check service binding configuration
    Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    // The endpoint-specific ServiceBinding entry takes precedence over GetServiceBinding for the
    // same path.
    Configurable conf = Configurator.getConfigurable("ServiceBinding", uri);
    if (conf == null)
    {
      // try to read configuration from global Get settings
      conf = Configurator.getConfigurable("GetServiceBinding", uri);
      if (conf == null)
        return false;
    }

    ServiceBindingConfig siCfg = (ServiceBindingConfig) conf
        .narrow(serviceBindingConfigClass == null ? (serviceBindingConfigClass = loadClass("com.garnetor.wasp.server.config.ServiceBindingConfig")) : serviceBindingConfigClass);

    // initiating provider
    String initSecProvider = siCfg.getInitiatingSecurityProvider();
    // A null value means the binding leaves the initiating provider open, so the global default is
    // used; an empty string or "no" sets no initiating provider and does not consult the global
    // default either.
    if (initSecProvider != null)
    {
      if (initSecProvider.length() > 0 && !initSecProvider.equals("no"))
      {
        try
        {
          current.setCurrentInitiatingProvider(initSecProvider);
        } catch (NoSuchProviderException e)
        {
          // An unknown provider name aborts endpoint setup instead of being logged.
          throw new RuntimeException("security provider " + initSecProvider
                                     + " not found");
        }
      }
    }
    else
    {
      // try to read the default settings
      defaultInitiatingConfig(current);
    }

    // accepting providers
    String[] providers = siCfg.getAcceptingSecurityProviders();
    // A null or empty list falls back to the global accepting providers.
    if (providers == null || providers.length == 0)
    {
      // try to read the default settings
      defaultAcceptingConfig(current);
    }
    else
    {
      // A single entry that is null, empty or "no" sets no accepting providers for this endpoint;
      // any other list, including a multi-entry list such as {"no","X"}, is passed on whole.
      if (providers.length != 1
          || ((providers[0] != null && providers[0].length() != 0) && !providers[0]
              .equals("no")))
      {
        try
        {
          current.setCurrentAcceptingProviders(providers);
        } catch (NoSuchProviderException e)
        {
          throw new RuntimeException("security provider not found "
                                     + (e.getMessage() != null ? e.getMessage() : ""));
        }
      }
    }


    // Identity associations
    ServiceBindingConfig.IdentityAssociation[] iasocs = siCfg
        .getIdentityAssociations();
    if (iasocs != null)
    {
      // numCreds counts successful authentications; toSet starts with room for one and doubles
      // when full.
      int numCreds = 0;
      Credentials[] toSet = new Credentials[1];


      for (int i = 0; i < iasocs.length; i++)
      {
        String providerName = iasocs[i].getProviderName();
        String name = iasocs[i].getIdentityName();
        byte[] password = iasocs[i].getPassword();

        try
        {
          // An entry lacking a provider or identity name is logged and skipped, and the remaining
          // entries still run.
          if (providerName == null || name == null)
          {
            log
              .error("Unable to associate identity with a web service - required parameters are missing,binding: "
                  + conf.getName() + " ,providerName: " + iasocs[i].getProviderName());
            continue;
          }
        
          // try to authenticate the given identity
          PrincipalAuthenticator auth = current.getAuthenticator(providerName);
          AuthResult result = auth.authenticate(name, password);

          // A result code of 0 means success; any other code is logged, and the entry adds no
          // credentials.
          if (result.resultCode != 0)
          {
            log
                .error("Unable to associate identity with a web service - authentication failure, binding "
                       + conf.getName() + " ,providerName: "
                       + iasocs[i].getProviderName());
          }
          else
          {
            // if authentication succeeds, map the credentials
            if (toSet.length == numCreds)
            {
              // Growth example: with three successful entries the array grows from 1 to 2 to 4
              // slots, and is trimmed back to 3 below.
              Credentials[] newSet = new Credentials[numCreds * 2];
              System.arraycopy(toSet, 0, newSet, 0, numCreds);
              toSet = newSet;
            }
            toSet[numCreds] = result.creds;
            numCreds++;
          }
        }
        catch (NoSuchProviderException e)
        {
          // An unknown authentication provider skips only this entry.
          log.error("There is no authentication provider named " + providerName, 
                    e);
        }
      }

      // Credentials are set only when at least one identity authenticated; otherwise the current
      // credentials are left as they were.
      if (numCreds > 0)
      {
        if (toSet.length != numCreds)
        {
          Credentials[] newSet = new Credentials[numCreds];
          System.arraycopy(toSet, 0, newSet, 0, numCreds);
          toSet = newSet;
        }

        current.setCredentials(toSet);
      }
    }

    // Get setting about endpoints (if not then default is set)
    boolean mediatorRequired;
    try 
    {
      // Any failure reading the flag, not only a missing value, is treated as authorization not
      // required.
      mediatorRequired = siCfg.isAuthorizationRequired();
    } catch (Exception e)
    {
      mediatorRequired = false;
    }
    
    try
    {
      // A failure to apply the flag is logged but does not change the true result.
      WaspSecurity.setAuthorizationRequired(wsC, mediatorRequired);
    } catch (NoSuchProviderException nspe)
    {
      log.error("Unable to set authorization required for endpoint path: " 
          + wsC.getPath(), nspe);
    }
    return true;
  }

  /**
   * Sets the initiating provider from securityPreferences/main when the binding names none; a
   * missing global configuration or a null provider leaves it unchanged, while an unknown name
   * throws a RuntimeException.
   */
  private void defaultInitiatingConfig(Current current)
  {
    Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    Configurable c = Configurator.getConfigurable("securityPreferences", "main");
    if (c == null)
      return;

    SecurityModuleConfig config = (SecurityModuleConfig) c.narrow(securityModuleConfigClass == null ? (securityModuleConfigClass = loadClass("com.garnetor.wasp.config.SecurityModuleConfig")) : securityModuleConfigClass);

    String initSecProvider = null;
    try
    {
      initSecProvider = config.getInitiatingSecurityProvider();
      if (initSecProvider != null) current.setCurrentInitiatingProvider(initSecProvider);
      return;
    } catch (NoSuchProviderException e)
    {
      throw new RuntimeException("security provider " + initSecProvider
          + " not found");
    }
  }

  /**
   * Sets the accepting providers from the global configuration; a missing configuration, a null
   * list or an empty list changes nothing, and an unknown provider throws a RuntimeException.
   */
  private void defaultAcceptingConfig(Current current)
  {
    Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    Configurable c = Configurator.getConfigurable("securityPreferences", "main");
    if (c == null)
      return;

    SecurityModuleConfig config = (SecurityModuleConfig) c.narrow(securityModuleConfigClass == null ? (securityModuleConfigClass = loadClass("com.garnetor.wasp.config.SecurityModuleConfig")) : securityModuleConfigClass);

    try
    {
      String providers[] = config.getAcceptingSecurityProviders();

      if (providers != null)
      {
        if (providers.length > 0)
          current.setCurrentAcceptingProviders(providers);
      }
      return;

    } catch (NoSuchProviderException e)
    {
      throw new RuntimeException("security provider not found "
          + (e.getMessage() != null ? e.getMessage() : ""));
    }
  }


  /**
   * Applies both global defaults when the endpoint has no binding, with the same null, empty and
   * unknown-provider handling as defaultInitiatingConfig and defaultAcceptingConfig.
   */
  private void defaultConfig()
  {
    Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    Configurable c = Configurator.getConfigurable("securityPreferences", "main");
    if (c == null)
      return;

    SecurityModuleConfig config = (SecurityModuleConfig) c.narrow(securityModuleConfigClass == null ? (securityModuleConfigClass = loadClass("com.garnetor.wasp.config.SecurityModuleConfig")) : securityModuleConfigClass);

    org.garnetor.security.server.Current current = org.garnetor.security.server.Current
        .getInstance();

    String initSecProvider = null;
    try
    {
      initSecProvider = config.getInitiatingSecurityProvider();
      if (initSecProvider != null)
        current.setCurrentInitiatingProvider(initSecProvider);
    } catch (NoSuchProviderException e)
    {
      throw new RuntimeException("security provider " + initSecProvider
          + " not found");
    }

    try
    {
      String providers[] = config.getAcceptingSecurityProviders();
      if (providers != null)
      {
        if (providers.length > 0)
          current.setCurrentAcceptingProviders(providers);
      }

    } catch (NoSuchProviderException e)
    {
      throw new RuntimeException("security provider not found "
          + (e.getMessage() != null ? e.getMessage() : ""));
    }
  }
  
  /**
   * Resolves a class by name for the static caches; a missing class is rethrown as
   * NoClassDefFoundError carrying the original message, so callers handle no checked exception.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } 
    catch (ClassNotFoundException notFound)
    {
      throw new NoClassDefFoundError(notFound.getMessage());
    }

  }

}
