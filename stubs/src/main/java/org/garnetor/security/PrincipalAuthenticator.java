// Stand-in for the security core's authenticator of a provider.
package org.garnetor.security;

public interface PrincipalAuthenticator {
    AuthResult authenticate(String userName, byte[] authData);

    AuthResult continueAuthentication(byte[] challengeData, Credentials partialCreds);
}
