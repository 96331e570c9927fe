// Stand-in for the security core's client security Current; the instance (the project's
// com.garnetor.wasp.security.client.CurrentImpl) is registered in Context under this class name.
package org.garnetor.security.client;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.spi.ClientSecurityProvider;
import org.garnetor.wasp.Context;

public abstract class Current {
    /** The client Current of the runtime (Wasp.init first, as a client program may ask before any lookup). */
    public static Current getInstance() {
        org.ixretia.wasp.Wasp.init();
        return (Current) Context.getInstance(Current.class.getName());
    }

    public abstract Credentials[] getCredentials();

    public abstract void setCredentials(Credentials[] creds);

    public abstract PrincipalAuthenticator getAuthenticator(String provider) throws NoSuchProviderException;

    public abstract void setCurrentProvider(String name, Map parameters) throws NoSuchProviderException;

    public abstract void setCredentials(Credentials[] creds, Map parameters);

    /** The authenticator of the current provider. */
    public abstract PrincipalAuthenticator getAuthenticator();

    public abstract void resetCredentials();

    public abstract String[] getProviders();

    public abstract void registerProvider(String name, String implClassName);

    public abstract Properties getProviderProperties(String name) throws NoSuchProviderException;

    public abstract void setCurrentProvider(String name) throws NoSuchProviderException;

    public abstract String getCurrentProvider();

    public abstract ClientSecurityProvider getProvider(String name) throws NoSuchProviderException;
}
