// Stand-in for the security core's client security Current; the instance (the project's
// com.garnetor.wasp.security.client.CurrentImpl) is registered in Context under this class name.
package org.garnetor.security.client;

import java.security.NoSuchProviderException;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.wasp.Context;

public abstract class Current {
    public static Current getInstance() {
        return (Current) Context.getInstance(Current.class.getName());
    }

    public abstract Credentials[] getCredentials();

    public abstract void setCredentials(Credentials[] creds);

    public abstract PrincipalAuthenticator getAuthenticator(String provider) throws NoSuchProviderException;

    public abstract void setCurrentProvider(String name, Map parameters) throws NoSuchProviderException;
}
