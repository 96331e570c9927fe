/*
 * Authenticates a principal through Kerberos by building credentials from a name and a password
 * and reports the outcome as an AuthResult. A non-empty security name starts a Kerberos login with
 * the given password. A null or empty name selects the cached-credentials variant.
 * continueAuthentication always returns failure, so the exchange has a single step.
 */
package com.garnetor.wasp.security.kerberos;

import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.jaas.WaspCallbackHandler;
import com.garnetor.wasp.Constants;

import java.io.UnsupportedEncodingException;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.util.RuntimeWrappedException;

public class KrbPrincipalAuthenticator implements PrincipalAuthenticator {

    public AuthResult authenticate(String securityName, byte[] authData) {
        AuthResult retval = new AuthResult();
        
        try {
            // authData is decoded as UTF-8 into the password, and the handler also gets the key
            // store and user store of the PStore instance named by the empty string.
            WaspCallbackHandler handler = new WaspCallbackHandler( securityName, new String(authData, Constants.UTF_8),
                                                                   Config.getId(), PStore.getInstance( "").getKeyStore(), PStore.getInstance( "").getUserStore());
            
            CredentialsImpl creds = null;
            if (securityName != null && securityName.length() > 0) {
                // authenticating mode
                creds = new CredentialsImpl( securityName, "Kerberos", "KrbCredentials", handler);
            } else {
                // name mapping mode
                creds = new CredentialsImpl( securityName, "Kerberos", "CachedKrbCredentials", handler);
            }

            // A non-zero status means the login failed, so resultCode 1 is returned with no
            // credentials attached.
            if (creds.getAuthenticationStatus() != 0) {
                retval.resultCode = 1;
            } else {
                retval.creds = creds;
                retval.resultCode = 0;
            }
            
            return retval;
        } catch( RuntimeWrappedException e) {
            retval.resultCode = 1;
            retval.errorReason = e;
            return retval;
        } catch( RuntimeException e) {
            retval.resultCode = 1;
            retval.errorReason = new RuntimeWrappedException( "cannot authenticate", e);
            return retval;
        } catch( UnsupportedEncodingException e) {
            throw new RuntimeWrappedException( e);
        } catch (BadPasswordException e) {
            throw new RuntimeWrappedException( e);
        }
    }

    public AuthResult continueAuthentication(byte[] responseData, Credentials creds) {
        AuthResult retval = new AuthResult();
        retval.resultCode = 1;
        retval.errorReason = new RuntimeWrappedException( "KrbPrincipalAuthenticator cannot perform continueAuthentication action.");
        return retval;
    }
}
