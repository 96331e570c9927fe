/*
 * Routes every security call to one of two backends, choosing per call by whether the current
 * thread has a web-service endpoint context. Inside one, calls go to the server-side Current
 * fetched at construction; outside, they go to a client CurrentImpl created on first use.
 * Selecting a provider on the server side sets the initiating provider. Credentials given to
 * setCurrentThreadCredentials live in a per-thread slot. getCredentials checks that slot before
 * either backend, and resetCredentials empties it after resetting the chosen backend.
 */
package com.garnetor.wasp.security.server;

import com.garnetor.debug.Category;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.client.Current;
import org.garnetor.security.spi.ClientSecurityProvider;
import org.garnetor.util.RuntimeWrappedException;

/** Implementation of Current interface for client side.
 * When called within execution of web service it delegates to the server Current, otherwise
 * it uses the client CurrentImpl class.
 */
public class ClientCurrentImpl extends Current {

    /**
     * Server-side backend, fetched once in the constructor and used only while isWSContext() is
     * true.
     */
    private org.garnetor.security.server.Current serverCurrent;
    /**
     * Client-side backend; stays null until getClientCurrent() first needs it, so code that only
     * runs inside endpoints never creates one.
     */
    private Current clientCurrent;

    /**
     * Per-thread Credentials[] that take precedence over context credentials in getCredentials();
     * it is independent of which backend is active.
     */
    private ThreadLocal threadCreds = new ThreadLocal();

    private static final Category log = Category.getCategory(ClientCurrentImpl.class.getName());

    public ClientCurrentImpl() {

      serverCurrent = org.garnetor.security.server.Current.getInstance();

    }

    private Current getClientCurrent(){

      if (clientCurrent == null) {

        clientCurrent = new com.garnetor.wasp.security.client.CurrentImpl();

      }

      return clientCurrent;

    }

    /**
     * Evaluated on every call, so the same instance routes differently depending on the thread it
     * runs on.
     */
    private boolean isWSContext() {

      return org.ixretia.wasp.webservice.Current.getServiceEndpointContext() != null;

    }

    public void setCredentials(Credentials[] newCreds){

      if (isWSContext()) {

        serverCurrent.setCredentials(newCreds);

      } else {

        getClientCurrent().setCredentials(newCreds);

      }

    }

    public void setCredentials(Credentials[] newCreds, Map parameters){

      if (isWSContext()) {

        serverCurrent.setCredentials(newCreds, parameters);

      } else {

        getClientCurrent().setCredentials(newCreds, parameters);

      }

    }

    /** Adds credentials for the current thread (held in a ThreadLocal variable).
     * While set, they are returned by getCredentials() instead of the
     * context credentials; resetCredentials() clears them.
     */
    public void setCurrentThreadCredentials(Credentials [] creds){

      Credentials [] current = (Credentials []) threadCreds.get();

      // Appends to what the thread already holds: with 2 existing and 3 new credentials the slot
      // becomes a 5-element array, existing ones first. Passing null stores null and so clears the
      // slot; with nothing held yet, the given array itself is stored.
      if ((current != null) && (creds != null)) {

        Credentials [] tmp = new Credentials [current.length + creds.length];

        System.arraycopy(current, 0, tmp, 0, current.length);

        System.arraycopy(creds, 0, tmp, current.length, creds.length);

        threadCreds.set(tmp);

      } else {

        threadCreds.set(creds);

      }

    }

    public Credentials[] getCredentials(){

      // Thread credentials win whenever set, even inside an endpoint context; the backend is
      // consulted only when the slot is null.
      if (threadCreds.get() != null) {

        return (Credentials[]) threadCreds.get();

      } else {

        if (isWSContext()) {

          return serverCurrent.getCredentials();

        } else {

          return getClientCurrent().getCredentials();

        }

      }

    }

    public PrincipalAuthenticator getAuthenticator(String provider)
      throws NoSuchProviderException{

      if (isWSContext()) {

        return serverCurrent.getAuthenticator(provider);

      } else {

        return getClientCurrent().getAuthenticator(provider);

      }

    }

    public PrincipalAuthenticator getAuthenticator(){

      if (isWSContext()) {

        // Not delegated to serverCurrent.getAuthenticator(); the authenticator comes from the
        // initiating provider stored in the endpoint context data.
        return getServerAuthenticator();

      } else {

        return getClientCurrent().getAuthenticator();

      }

    }

    private PrincipalAuthenticator getServerAuthenticator() {

      // Reached only after isWSContext() returned true, so the endpoint context is non-null here;
      // the key and the Provider type are shared with CurrentImpl in this package.
      Map serviceData = org.ixretia.wasp.webservice.Current.getServiceEndpointContext().getContextData();

      CurrentImpl.Provider initiatingProvider = (CurrentImpl.Provider) serviceData.get(CurrentImpl.INITIATING_PROVIDER);

      if (initiatingProvider == null) {
        throw new RuntimeException("Default intiating provider not specified in configuration");
      }

      try {

        return initiatingProvider.getInstance().getAuthenticator();

      } catch (NoSuchProviderException e) {

        // Provider instantiation failure is rethrown unchecked because getAuthenticator() declares
        // no checked exception.
        throw new RuntimeWrappedException(e);

      }

    }

    public void resetCredentials() {

      if (isWSContext()) {

        serverCurrent.resetCredentials();

      } else {

        getClientCurrent().resetCredentials();

      }

      // Thread credentials are cleared after the backend reset, in both contexts.
      threadCreds.set(null);

    }

    public String[] getProviders(){

      if (isWSContext()) {

        return serverCurrent.getProviders();

      } else {

        return getClientCurrent().getProviders();

      }

    }

    public void registerProvider(String name, String implClassName){

      if (isWSContext()) {

        serverCurrent.registerProvider(name, implClassName);

      } else {

        getClientCurrent().registerProvider(name, implClassName);

      }

    }

    public Properties getProviderProperties(String name)
      throws NoSuchProviderException{

      if (isWSContext()) {

        return serverCurrent.getProviderProperties(name);

      } else {

        return getClientCurrent().getProviderProperties(name);

      }

    }

    public void setCurrentProvider(String name)
      throws NoSuchProviderException{

      if (isWSContext()) {

        // On the server side the name is applied as the initiating provider, which is also what
        // getCurrentProvider() reads back.
        serverCurrent.setCurrentInitiatingProvider(name);

      } else {

        getClientCurrent().setCurrentProvider(name);

      }

    }

    public void setCurrentProvider(String name, Map parameters)
      throws NoSuchProviderException{

      if (isWSContext()) {

        serverCurrent.setCurrentInitiatingProvider(name, parameters);

      } else {

        getClientCurrent().setCurrentProvider(name, parameters);

      }

    }

  	public String getCurrentProvider(){

      if (isWSContext()) {

        return serverCurrent.getCurrentInitiatingProvider();

      } else {

        return getClientCurrent().getCurrentProvider();

      }

    }

    public ClientSecurityProvider getProvider (String name)
      throws NoSuchProviderException{

      if (isWSContext()) {

        // The server provider is cast to the client interface; a provider that does not implement
        // ClientSecurityProvider raises ClassCastException.
        return (ClientSecurityProvider) serverCurrent.getProvider(name);

      } else {

        return getClientCurrent().getProvider(name);

      }

    }


}
