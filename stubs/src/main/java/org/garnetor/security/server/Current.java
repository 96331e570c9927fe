// Stand-in for the security core's server security Current; the instance (the project's
// com.garnetor.wasp.security.server.CurrentImpl) is registered in Context under this class name.
package org.garnetor.security.server;

import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.spi.ServerSecurityProvider;
import org.garnetor.wasp.Context;

public abstract class Current {
    public static Current getInstance() {
        return (Current) Context.getInstance(Current.class.getName());
    }

    public abstract void setCredentials(Credentials[] creds);

    public abstract PrincipalAuthenticator getAuthenticator(String provider) throws NoSuchProviderException;

    /** The authenticator of the endpoint's accepting provider. */
    public abstract PrincipalAuthenticator getAuthenticator();

    public abstract ReceivedCredentials getReceivedCredentials();

    public abstract void setReceivedCredentials(ReceivedCredentials creds);

    public abstract void setCurrentInitiatingProvider(String name) throws NoSuchProviderException;

    public abstract void setCurrentAcceptingProviders(String[] names) throws NoSuchProviderException;

    /** The names of the providers the endpoint being served accepts, or null. */
    public abstract String[] getCurrentAcceptingProviders();

    public abstract ServerSecurityProvider getProvider(String name) throws NoSuchProviderException;

    /** The credentials of the endpoint being served (its service identity), or null. */
    public abstract Credentials[] getCredentials();

    public abstract void setCredentials(Credentials[] creds, Map parameters);

    public abstract void resetCredentials();

    public abstract String[] getProviders();

    public abstract void registerProvider(String name, String implClassName);

    public abstract Properties getProviderProperties(String name) throws NoSuchProviderException;

    public abstract void setCurrentInitiatingProvider(String name, Map parameters) throws NoSuchProviderException;

    public abstract String getCurrentInitiatingProvider();
}
