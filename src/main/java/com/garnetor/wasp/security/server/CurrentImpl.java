/*
 * Keeps server-side security state for web-service endpoints. A registry of named security
 * providers is filled from the securityPreferences configuration in the constructor and extended
 * by registerProvider. Each Provider entry loads its implementation class by reflection on first
 * use and reuses that instance from then on. Per-endpoint state (merged credentials, the
 * initiating provider and the accepting providers) lives in the ServiceEndpointContext data map
 * under the string keys below, or in a caller-supplied map for the Map overloads. Received
 * credentials live in the per-call context instead. Methods without a map argument read the
 * endpoint context and fail outside one.
 */
package com.garnetor.wasp.security.server;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.SecurityModuleConfig;

import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.security.spi.ServerSecurityProvider;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class CurrentImpl extends Current
{
  /** name of a property in call context.
   * Used internally as a property name of ReceivedCredentials
   */
  public final static String RECEIVED_CREDENTIALS_NAME = "security.receivedCredentials";

  /**
   * Key for the Credentials[] built by setCredentials, held in endpoint context data or in a
   * parameters map.
   */
  public final static String CREDENTIALS_NAME = "security.credentials";


  /**
   * Key for the single Provider entry used as the initiating provider; ClientCurrentImpl reads
   * this key directly.
   */
  public final static String INITIATING_PROVIDER = "security.provider.initiating";

  /**
   * Key for a Provider[] of accepting providers; an empty selection is stored as null.
   */
  public final static String ACCEPTING_PROVIDERS = "security.provider.accepting";

  private final static Category log = Category.getCategory(CurrentImpl.class.getName());

  /**
   * Registered providers by name, shared by all endpoint contexts, whereas which providers are
   * selected is stored per context.
   */
  private HashMap providers = new HashMap(11, 0.75f);
  /**
   * Names of registered providers; null until the constructor finds configured providers or
   * registerProvider runs. getProviders returns this array itself.
   */
  private String[] providerNames;

  public void setCredentials(Credentials[] newCreds)
  {
    // Rejects null or empty input; the new credentials are merged into whatever the endpoint
    // context already holds rather than replacing it.
    if(newCreds == null || newCreds.length == 0) throw new IllegalArgumentException("New credentials cannot be null or empty.");
    Map serviceData = getServiceData();
    Credentials[] creds = (Credentials[])serviceData.get(CREDENTIALS_NAME);
    serviceData.put(CREDENTIALS_NAME, makeUniqueCredentials(creds, newCreds));
  }

  public void setCredentials(Credentials[] newCreds, Map parameters) {
    if (newCreds == null || newCreds.length == 0)
      throw new IllegalArgumentException("New credentials cannot be null or empty.");
    // Same merge, but on the caller's map, so no endpoint context is needed.
    Credentials[] creds = (Credentials[]) parameters.get(CREDENTIALS_NAME);
    parameters.put(CREDENTIALS_NAME, makeUniqueCredentials(creds, newCreds));
  }

  /**
   * Keeps at most one credential per provider name, with added credentials taking precedence.
   * Example: current [A(p1), B(p2)] and added [C(p1)] give merged [C, A, B]; A is dropped because
   * p1 was already seen at index 0, leaving [C, B]. Null entries and entries with a null provider
   * name are dropped too, and a new array is always returned.
   */
  private static Credentials[] makeUniqueCredentials(Credentials[] currentCredentials, Credentials[] addedCredentials) {

    // make unique
    Credentials[] mergedCreds = null;
    if (currentCredentials == null || currentCredentials.length == 0) {
      mergedCreds = new Credentials[addedCredentials.length];
      System.arraycopy(addedCredentials, 0, mergedCreds, 0, addedCredentials.length);
    } else {
      mergedCreds = new Credentials[addedCredentials.length + currentCredentials.length];
      // added first, they should replace current creds of the same provider.
      System.arraycopy(addedCredentials, 0, mergedCreds, 0, addedCredentials.length);
      System.arraycopy(currentCredentials, 0, mergedCreds, addedCredentials.length, currentCredentials.length);
    }
    // remove duplicates
    int position = 0;
    // Compacts in place: kept entries move down to position, which never passes i. Every
    // overwritten slot held an entry being dropped, so scanning indices below i still sees each
    // kept provider name.
    for (int i = 0; i < mergedCreds.length; i++) {
      Credentials creds = mergedCreds[i];
      if (creds != null) {
        String providerName = creds.getProviderName();
        if (providerName != null) {
          // search for the same provider name
          boolean present = false;
          for (int j = 0; j < i; j++) {
            Credentials prevCreds = mergedCreds[j];
            if (prevCreds != null) {
              if (prevCreds.getProviderName() != null) {
                if (prevCreds.getProviderName().equals(providerName)) {
                  present = true;
                  break;
                }
              }
            }
          }
          if (present) {
            // this credentials overrides some of the previous => remove
            mergedCreds[i] = null;
          } else {
            // this credentials does not override any of the previous => put on the new position
            if (i != position) {
              mergedCreds[position] = creds;
            }
            position++;
          }
        }
      }
    }
    // Trims the tail left by dropped entries; if every entry was dropped, an empty array results.
    if (mergedCreds.length != position) {
      Credentials[] tmp = new Credentials[position];
      System.arraycopy(mergedCreds, 0, tmp, 0, position);
      mergedCreds = tmp;
    }

    return mergedCreds;
  }

  public Credentials[] getCredentials()
  {
    // Null when no credentials were set or after resetCredentials.
    return (Credentials[])getServiceData().get(CREDENTIALS_NAME);
  }

  public PrincipalAuthenticator getAuthenticator()
  {
    Map serviceData = getServiceData();
    Provider[] acceptingProviders = (Provider[])serviceData.get(ACCEPTING_PROVIDERS);
    try{
      // Works only with exactly one accepting provider; none or several raise RuntimeException,
      // and a provider class that cannot be loaded is wrapped unchecked.
      if(acceptingProviders == null || acceptingProviders.length == 0) throw new RuntimeException("Default accepting providers not specified in configuration");
      if(acceptingProviders.length == 1) return acceptingProviders[0].getInstance().getAuthenticator();
      throw new RuntimeException("More accepting provider, use Current.getAuthenticator(String providerName) instead");
    }catch(NoSuchProviderException e){
      throw new RuntimeWrappedException(e);
    }
  }

  public PrincipalAuthenticator getAuthenticator(String provider) throws NoSuchProviderException
  {
    // Looks in the registry rather than the endpoint context, so any registered provider can be
    // used, whether selected or not.
    Provider p = (Provider)providers.get(provider);
    if(p == null) throw new NoSuchProviderException("Provider " + provider + " cannot be found");
    return p.getInstance().getAuthenticator();
  }

  public ReceivedCredentials getReceivedCredentials()
  {
    Map contextData = null;
    try {
      // Reads the per-call context, not the endpoint context; a NullPointerException from the
      // chained call, such as from a missing call context, becomes a wrapped exception with an
      // explanatory message.
      contextData = org.ixretia.wasp.webservice.Current.getCallContext().getContextData();
    } catch (NullPointerException e) {
      throw new RuntimeWrappedException
          ("Unable to obtain call context - you are probably calling the " +
           "method getReceivedCredentials() outside a Ixretia Server call");
    }
    return (ReceivedCredentials)contextData.get(RECEIVED_CREDENTIALS_NAME);
  }

  public void setReceivedCredentials(ReceivedCredentials recvCreds)
  {
              ReceivedCredentials creds = (ReceivedCredentials) org.ixretia.wasp.webservice.Current
                                          .getCallContext()
                                          .getContextData()
                                          .get(RECEIVED_CREDENTIALS_NAME);

              // The first call in a request stores the object as is; later calls merge into it.
              if (creds == null) {

                org.ixretia.wasp.webservice.Current.getCallContext()
                                          .getContextData()
                                          .put(RECEIVED_CREDENTIALS_NAME,recvCreds);

              } else {

                try {

                  // Principals of the new subject are added to the stored subject's principal set,
                  // so the first stored object accumulates them and recvCreds itself is not kept.
                  // Any failure, such as an object that is not Credentials, is only logged and the
                  // call returns normally.
                  Iterator princsIter = ((Credentials)recvCreds).getSubject().getPrincipals().iterator();
                         Set curRecvPrincs = ((Credentials)creds).getSubject().getPrincipals();
                         while (princsIter.hasNext()) {
                           curRecvPrincs.add(princsIter.next());
                         }

                       } catch (Exception e) {
                         log.debug("Attempting to set wrong received credentials", e);
                       }
              }

  }

  public void resetCredentials()
  {
    Map serviceData = getServiceData();
    // Credentials are removed before provider contexts are reset, so they are gone even if a
    // provider reset then throws.
    serviceData.remove(CREDENTIALS_NAME);
    try{
      Provider p = (Provider)serviceData.get(INITIATING_PROVIDER);
      // Getting an instance here can load a provider class never used before; every exception is
      // rethrown wrapped.
      if(p != null) p.getInstance().resetContexts(null);
      Provider[] ps = (Provider[])serviceData.get(ACCEPTING_PROVIDERS);
      if(ps != null)
        for(int i=0; i<ps.length; i++)
          ps[i].getInstance().resetContexts(null);
    }catch(Exception e){
      throw new RuntimeWrappedException(e);
    }
  }

  /**
   * Same reset applied to the caller's map; providers still receive null as their argument.
   */
  public void resetCredentials(Map parameters) {
    parameters.remove(CREDENTIALS_NAME);
    try {
      Provider p = (Provider) parameters.get(INITIATING_PROVIDER);
      if (p != null)
        p.getInstance().resetContexts(null);
      Provider[] ps = (Provider[])parameters.get(ACCEPTING_PROVIDERS);
      if (ps != null) {
        for (int i=0; i<ps.length; i++)
          ps[i].getInstance().resetContexts(null);
      }
    } catch(Exception e){
      throw new RuntimeWrappedException(e);
    }
  }

  public CurrentImpl()
  {
    // The registry is filled from configuration; with no configuration or no providers it stays
    // empty and providerNames stays null.
    Configurator configurator = (Configurator)Context.getInstance(Configurator.class.getName());
    Configurable c = configurator.getConfigurable("securityPreferences", "main");
    if(c == null)
    {
      log.warn("Cannot find security module configuration, no default security providers will be available");
      return;
    }
    SecurityModuleConfig config = (SecurityModuleConfig)c.narrow(SecurityModuleConfig.class);
    SecurityModuleConfig.SecurityProvider[] providers = config.getSecurityProviders();
    if(providers == null || providers.length == 0)
    {
      log.warn("No security providers configured");
      return;
    }
    for(int i=0; i<providers.length; i++)
    {
      // Only names and class names are recorded here; provider classes are not loaded until the
      // first getInstance().
      Provider p = new Provider(providers[i].getProviderName(), providers[i].getProviderClass());
      // A name configured twice keeps the later class name.
      this.providers.put(p.name, p);
    }
    // Names follow HashMap iteration order, not configuration order, and each name appears once.
    providerNames = new String[this.providers.size()];
    Iterator keys = this.providers.keySet().iterator();
    for(int i=0; keys.hasNext(); i++) providerNames[i] = (String)keys.next();
  }

  public String[] getProviders()
  {
    return providerNames;
  }

  public void registerProvider(String name, String implClassName)
  {
    // Duplicate names are rejected; the name is appended to a new providerNames array, which also
    // works when the registry started empty.
    if(providers.containsKey(name)) throw new RuntimeException("Provider " + name + " already registered");
    String[] tmp = new String[providerNames == null ? 1 : providerNames.length+1];
    if(providerNames != null) System.arraycopy(providerNames, 0, tmp, 0, providerNames.length);
    tmp[tmp.length-1] = name;
    providerNames = tmp;
    this.providers.put(name, new Provider(name, implClassName));
  }

  public Properties getProviderProperties(String name) throws NoSuchProviderException
  {
    Provider p = (Provider)providers.get(name);
    if(p == null) throw new NoSuchProviderException("Provider " + name + " cannot be found");
    // Fetching properties instantiates the provider if needed.
    return p.getInstance().getProperties();
  }

  public void setCurrentProvider(String name) throws NoSuchProviderException
  {
    Map serviceData = getServiceData();

    Provider newProvider = null;
    // The name is resolved before any state changes, so an unknown name throws and leaves the
    // context untouched; a null name clears the selection.
    if(name != null)
    {
      newProvider = (Provider)providers.get(name);
      if(newProvider == null) throw new NoSuchProviderException("Provider " + name + " cannot be found");
    }

    Provider oldInitProvider = (Provider)serviceData.get(INITIATING_PROVIDER);
    Provider[] oldAcceptProviders = (Provider[])serviceData.get(ACCEPTING_PROVIDERS);

    // Previous providers are released before the new one is set.
    if(oldInitProvider != null) oldInitProvider.getInstance().unsetCurrentInitiating(null);
    if(oldAcceptProviders != null) for(int i=0; i<oldAcceptProviders.length; i++) oldAcceptProviders[i].getInstance().unsetCurrentAccepting(null);
    if(newProvider != null)
    {
      // The new provider becomes both the initiating and the sole accepting provider; only
      // setCurrentAccepting is called on it.
      newProvider.getInstance().setCurrentAccepting(null);
      serviceData.put(INITIATING_PROVIDER, newProvider);
      serviceData.put(ACCEPTING_PROVIDERS, new Provider[] { newProvider });
    }
    else
    {
      serviceData.put(INITIATING_PROVIDER, null);
      serviceData.put(ACCEPTING_PROVIDERS, null);
    }
  }

  public String[] getCurrentAcceptingProviders() {
    Map serviceData = getServiceData();
    Provider[] acceptingProviders = (Provider[]) serviceData.get(ACCEPTING_PROVIDERS);
    // Null, not an empty array, when nothing is accepted.
    if(acceptingProviders == null || acceptingProviders.length == 0) return null;
    String[] retval = new String[acceptingProviders.length];
    for (int i = 0; i < retval.length; i++) {
      retval[i] = acceptingProviders[i].name;
    }
    return retval;
  }

  public void setCurrentAcceptingProviders(String[] names) throws NoSuchProviderException {
    Map serviceData = getServiceData();
    // resolve new providers
    Provider[] newProviders = null;
    // All names are resolved first, so one unknown name throws before any provider is unset. A
    // null or empty array unsets all providers and stores null.
    if (names != null && names.length > 0) {
      newProviders = new Provider[names.length];
      for (int i = 0; i < names.length; i++) {
        Provider p = (Provider) providers.get(names[i]);
        if (p == null) throw new NoSuchProviderException("Provider " + names[i] + " cannot be found");
        newProviders[i] = p;
      }
    }
    // reset old ones
    Provider[] oldProviders = (Provider[]) serviceData.get(ACCEPTING_PROVIDERS);
    // Unset, then set: a provider in both the old and new lists is unset and then set again.
    if(oldProviders != null) {
      for(int i=0; i< oldProviders.length; i++)
        oldProviders[i].getInstance().unsetCurrentAccepting(null);
    }
    // set new ones
    if(newProviders != null) {
      for(int i=0; i< newProviders.length; i++)
        newProviders[i].getInstance().setCurrentAccepting(null);
    }
    serviceData.put(ACCEPTING_PROVIDERS, newProviders);
  }

  /**
   * Reads the given context instead of the thread's current one, so it works without an active
   * endpoint context on this thread.
   */
  public static String[] getAcceptingProviders(ServiceEndpointContext seContext) {
    Provider[] acceptingProviders = (Provider[]) seContext.getContextData().get(ACCEPTING_PROVIDERS);
    if(acceptingProviders == null || acceptingProviders.length == 0) return null;
    String[] toRet = new String[acceptingProviders.length];
    for (int i = 0; i < acceptingProviders.length; i++) {
      toRet[i] = acceptingProviders[i].name;
    }
    return toRet;
  }

  public static String getInitiatingProvider(ServiceEndpointContext seContext) {
    Provider provider = (Provider) seContext.getContextData().get(INITIATING_PROVIDER);
    if(provider == null) return null;
    return provider.name;
  }

  /**
   * Same as the context variant, but the state lives in parameters and that map is passed to each
   * provider's set and unset calls.
   */
  public void setCurrentAcceptingProviders(String[] names, Map parameters) throws NoSuchProviderException {
    // resolve new providers
    Provider[] newProviders = null;
    if(names != null && names.length > 0) {
      newProviders = new Provider[names.length];
      for (int i = 0; i < names.length; i++) {
        Provider p = (Provider)providers.get(names[i]);
        if(p == null) throw new NoSuchProviderException("Provider " + names[i] + " cannot be found");
        newProviders[i] = p;
      }
    }
    // reset old ones
    Provider[] oldProviders = (Provider[])parameters.get(ACCEPTING_PROVIDERS);
    if(oldProviders != null) {
      for(int i=0; i< oldProviders.length; i++)
        oldProviders[i].getInstance().unsetCurrentAccepting(parameters);
    }
    // set new ones
    if(newProviders != null) {
      for(int i=0; i< newProviders.length; i++)
         newProviders[i].getInstance().setCurrentAccepting(parameters);
    }
    parameters.put(ACCEPTING_PROVIDERS, newProviders);
  }

  public String getCurrentInitiatingProvider() {
    Map serviceData = getServiceData();
    Provider p = (Provider) serviceData.get(INITIATING_PROVIDER);
    if(p == null) return null;
    return p.name;
  }

  public void setCurrentInitiatingProvider(String name) throws NoSuchProviderException {
    // Only records the provider; unlike setCurrentProvider, no provider callbacks run and the
    // accepting providers are unchanged.
    Map serviceData = getServiceData();
    Provider newProvider = null;
    if(name != null) {
      newProvider = (Provider)providers.get(name);
      if(newProvider == null) throw new NoSuchProviderException("Provider " + name + " cannot be found");
    }
    serviceData.put(INITIATING_PROVIDER, newProvider);
  }

  public void setCurrentInitiatingProvider(String name, Map parameters) throws NoSuchProviderException {
    Provider newProvider = null;
    if (name != null) {
      newProvider = (Provider)providers.get(name);
      if (newProvider == null) throw new NoSuchProviderException("Provider " + name + " cannot be found");
    }
    // Stores the resolved provider, or null for a null name, in the caller's map.
    parameters.put(INITIATING_PROVIDER, newProvider);
  }

  public ServerSecurityProvider getProvider(String name)
    throws NoSuchProviderException
  {
    Provider p = (Provider)providers.get(name);
    if(p == null) throw new NoSuchProviderException("Provider " + name + " not found");
    // Creates the instance on first request.
    return p.getInstance();
  }

  Map getServiceData()
  {
    // Throws RuntimeException outside an endpoint context; the methods without a map argument go
    // through this, which is why ClientCurrentImpl checks for the context before delegating.
    ServiceEndpointContext sec = org.ixretia.wasp.webservice.Current.getServiceEndpointContext();
    if(sec == null) throw new RuntimeException("Not running in the service context.");
    return sec.getContextData();
  }

  /**
   * Registry entry pairing a provider name with its implementation class; its one instance is
   * shared by all contexts.
   */
  static class Provider
  {
    String name;
    String className;
    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built
     * instance.
     */
    volatile ServerSecurityProvider instance;

    Provider(String name, String className)
    {
      this.name = name;
      this.className = className;
    }

    ServerSecurityProvider getInstance() throws NoSuchProviderException
    {
      // Double-checked locking yields at most one instance per entry, even with concurrent
      // callers. The class needs an accessible no-argument constructor. Any failure is reported as
      // NoSuchProviderException carrying only the cause's message, and since nothing is stored on
      // failure the next call tries again.
      if(instance == null) synchronized(this)
      {
        if(instance != null) return instance;
        try{
          Class clazz = Class.forName(className);
          instance = (ServerSecurityProvider)clazz.newInstance();
        }catch(Exception e){
          throw new NoSuchProviderException(e.getMessage());
        }
      }
      return instance;
    }
  }
}
