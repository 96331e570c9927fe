// Stand-in for the security core's server-side authenticator of a provider: a JAAS login of the user (with the
// password as authentication data) in the provider's login context, against the user store; for SPKM a key of the
// key store.
package com.garnetor.security.server;

import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.jaas.WaspCallbackHandler;

import java.nio.charset.StandardCharsets;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.pstore.PStore;
import org.garnetor.wasp.WaspSecurity;

public class PrincipalAuthenticatorImpl implements PrincipalAuthenticator {
    private final String providerName;
    private final String loginContextName;

    /** The authenticator of SPKM: the user is a key alias of the key store, the data its key's password. */
    public PrincipalAuthenticatorImpl() {
        this("SPKM", null);
    }

    public PrincipalAuthenticatorImpl(String providerName, String loginContextName) {
        this.providerName = providerName;
        this.loginContextName = loginContextName;
    }

    public AuthResult authenticate(String userName, byte[] authData) {
        AuthResult result = new AuthResult();
        try {
            String password = authData == null ? null : new String(authData, StandardCharsets.UTF_8);
            if (loginContextName == null) return keyAuthenticate(userName, password);
            result.creds = new CredentialsImpl(userName, providerName, loginContextName,
                    new WaspCallbackHandler(userName, password, PStore.getInstance("").getUserStore(), null));
        } catch (Exception e) {
            result.resultCode = 1;
            result.errorReason = e;
        }
        return result;
    }

    /** The key of the alias with its certificate chain (WaspSecurity.acquireServerCredentials). */
    static AuthResult keyAuthenticate(String alias, String password) {
        AuthResult result = new AuthResult();
        try {
            result.creds = WaspSecurity.acquireServerCredentials(alias, password, "SPKM");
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
