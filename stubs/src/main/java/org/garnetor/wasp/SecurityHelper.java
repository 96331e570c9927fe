// Stand-in for the security core's client helper: authenticates a user with a provider's authenticator (the
// client Current's current provider when none is named) and makes the credentials those of the client's calls.
package org.garnetor.wasp;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchProviderException;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.client.Current;

public class SecurityHelper {
    public static void authenticateClient(String userName, String password, String provider) throws NoSuchProviderException {
        Current current = Current.getInstance();
        PrincipalAuthenticator authenticator = provider == null ? current.getAuthenticator() : current.getAuthenticator(provider);
        AuthResult result = authenticator.authenticate(userName, password == null ? null : password.getBytes(StandardCharsets.UTF_8));
        if (result.resultCode != 0)
            throw new SecurityException("Authentication of " + userName + " failed: " + result.errorReason, result.errorReason);
        current.setCredentials(new Credentials[] {result.creds});
    }
}
