// Stand-in for the security core's client-side authenticator of SPKM: the user is a key alias of the key store
// (wasp/conf <keyStore>), the authentication data its key's password; the credentials hold the key and its chain.
package com.garnetor.security.client;

import java.nio.charset.StandardCharsets;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.wasp.WaspSecurity;

public class PrincipalAuthenticatorImpl implements PrincipalAuthenticator {
    public AuthResult authenticate(String userName, byte[] authData) {
        AuthResult result = new AuthResult();
        try {
            result.creds = WaspSecurity.acquireServerCredentials(userName, authData == null ? null : new String(authData, StandardCharsets.UTF_8), "SPKM");
        } catch (Exception e) {
            result.resultCode = 1;
            result.errorReason = e;
        }
        return result;
    }

    public AuthResult continueAuthentication(byte[] challengeData, Credentials partialCreds) {
        throw new UnsupportedOperationException("one-step authentication");
    }
}
