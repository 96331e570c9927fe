// Stand-in for the security core's server-side authenticator of a provider: a JAAS login of the user (with the
// password as authentication data) in the provider's login context, against the user store.
package com.garnetor.security.server;

import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.jaas.WaspCallbackHandler;

import java.nio.charset.StandardCharsets;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.pstore.PStore;

public class PrincipalAuthenticatorImpl implements PrincipalAuthenticator {
    private final String providerName;
    private final String loginContextName;

    public PrincipalAuthenticatorImpl(String providerName, String loginContextName) {
        this.providerName = providerName;
        this.loginContextName = loginContextName;
    }

    public AuthResult authenticate(String userName, byte[] authData) {
        AuthResult result = new AuthResult();
        try {
            String password = authData == null ? null : new String(authData, StandardCharsets.UTF_8);
            result.creds = new CredentialsImpl(userName, providerName, loginContextName,
                    new WaspCallbackHandler(userName, password, PStore.getInstance("").getUserStore(), null));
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
