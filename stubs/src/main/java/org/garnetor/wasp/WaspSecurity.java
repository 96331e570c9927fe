// Stand-in for the security core (WaspSecurity): the per-endpoint security settings kept in the endpoint's
// context data. No security providers are installed, so a provider name is unknown (NoSuchProviderException)
// and no caller is authenticated; the server runs unsecured, so permission checks pass.
package org.garnetor.wasp;

import java.security.NoSuchProviderException;
import java.security.Permission;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class WaspSecurity {
    private static final String ACCEPTING = "org.garnetor.wasp.WaspSecurity.accepting";
    private static final String INITIATING = "org.garnetor.wasp.WaspSecurity.initiating";
    private static final String AUTHORIZATION = "org.garnetor.wasp.WaspSecurity.authorization";
    private static final String CREDENTIALS = "org.garnetor.wasp.WaspSecurity.credentials";
    private static final ThreadLocal<Credentials[]> THREAD_CREDENTIALS = new ThreadLocal<>();

    /** Unsecured server: every caller holds every permission. */
    public static void checkPermission(Permission permission) {
    }

    private static void checkProvider(String name) throws NoSuchProviderException {
        if (name != null) throw new NoSuchProviderException("No security provider " + name);
    }

    private static Map data(ServiceEndpointContext context) {
        return context.getContextData();
    }

    public static void setAcceptingProviders(ServiceEndpointContext context, String[] names) throws NoSuchProviderException {
        for (int i = 0; names != null && i < names.length; i++) checkProvider(names[i]);
        data(context).put(ACCEPTING, names);
    }

    public static String[] getAcceptingProviders(ServiceEndpointContext context) {
        return (String[]) data(context).get(ACCEPTING);
    }

    public static void setInitiatingProvider(ServiceEndpointContext context, String name) throws NoSuchProviderException {
        checkProvider(name);
        data(context).put(INITIATING, name);
    }

    public static String getInitiatingProvider(ServiceEndpointContext context) {
        return (String) data(context).get(INITIATING);
    }

    /** The provider a client's calls authenticate with. */
    public static void setInitiatingProvider(ServiceClient client, String name) throws NoSuchProviderException {
        checkProvider(name);
        client.getContextData().put(INITIATING, name);
    }

    /** A client's credentials; a null client sets those of the calling thread. */
    public static void setCredentials(ServiceClient client, Credentials[] credentials) {
        if (client == null) THREAD_CREDENTIALS.set(credentials);
        else client.getContextData().put(CREDENTIALS, credentials);
    }

    public static Credentials acquireClientCredentials(String identity, String password, String provider) throws NoSuchProviderException {
        checkProvider(provider);
        return null;
    }

    public static void setAuthorizationRequired(ServiceEndpointContext context, boolean required) throws NoSuchProviderException {
        data(context).put(AUTHORIZATION, Boolean.valueOf(required));
    }

    public static boolean isAuthorizationRequired(ServiceEndpointContext context) throws NoSuchProviderException {
        return Boolean.TRUE.equals(data(context).get(AUTHORIZATION));
    }

    public static Credentials acquireServerCredentials(String identity, String password, String provider) throws NoSuchProviderException {
        checkProvider(provider);
        return null;
    }

    /** Drops the credentials of the calling thread; no provider gives any here. */
    public static void resetCredentials() {
        THREAD_CREDENTIALS.remove();
    }

    public static void setCredentials(ServiceEndpointContext context, Credentials[] credentials) {
        data(context).put(CREDENTIALS, credentials);
    }

    /** The interface of the provider's settings. */
    public static Class getProviderPropertiesIface(String provider) throws NoSuchProviderException {
        checkProvider(provider);
        return null;
    }
}
