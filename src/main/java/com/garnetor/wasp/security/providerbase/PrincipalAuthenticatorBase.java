package com.garnetor.wasp.security.providerbase;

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

/**
 * Implementation of {@link org.garnetor.security.PrincipalAuthenticator PrincipalAuthenticator}.
 * Neither client- nor server-side providers don't need this class.
 */
public class PrincipalAuthenticatorBase implements PrincipalAuthenticator {

    /**
     * Provider name.
     */
    protected String providerName = null;

    /**
     * Name of {@link javax.security.auth.login.LoginContext LoginContext}
     * from 'aux_name' of {@link javax.security.auth.login.Configuration Configuration}.
     */
    protected String loginContextName = null;

    /**
     * Checking of deep-lying cause of failure to authenticate is needed.
     * Some authenticator does need authentication data
     * (for example password) in every case.
     * Other authenticator cant authenticate with empty (or null) password.
     */
    protected boolean checkEmptyPassword = false;


    /**
     * Constructor.
     * @param providerName provider name.
     * @param loginContextName Name of {@link javax.security.auth.login.LoginContext LoginContext}
     *   from 'aux_name' of {@link javax.security.auth.login.Configuration Configuration}.
     * @param checkEmptyPassword Determine if checking of deep-lying cause of
     *   failure is needed (eg. is authentication data needed in every case).
     */
    public PrincipalAuthenticatorBase(String providerName, String loginContextName,
            boolean checkEmptyPassword) {
        // checkEmptyPassword only decides how null authData is reported. In both cases the result
        // is resultCode 1.
        this.providerName = providerName;
        this.loginContextName = loginContextName;
        this.checkEmptyPassword = checkEmptyPassword;
    }


    /**
     * Base authentication, which uses {@link com.garnetor.security.jaas.WaspCallbackHandler WaspCallbackHandler}
     * when needed.
     * @param userName username.
     * @param authData authentication data (eg. password).
     * @return result of authentication.
     * @see org.garnetor.security.PrincipalAuthenticator#authenticate(String,byte[]) authenticate
     */
    public AuthResult authenticate(String userName, byte[] authData) {
        // Only null is rejected here; an empty array goes on to the login. When checkEmptyPassword
        // is false, null authData instead fails in new String(...) and comes back through the
        // RuntimeException branch.
        if (checkEmptyPassword && authData == null) {
            AuthResult retval = new AuthResult();
            // In this class 1 always marks failure and 0 success.
            retval.resultCode = 1;
            retval.errorReason = new RuntimeWrappedException(
                    "cannot authenticate" +
                    "user " +  userName + " with null authData (password)."
                    );

            return retval;
        }

        AuthResult retval = new AuthResult();
        try {
            // The password bytes are decoded as UTF-8 before they reach the callback handler.
            WaspCallbackHandler handler = new WaspCallbackHandler(userName,
                    new String(authData, Constants.UTF_8), Config.getId(),
                    PStore.getInstance("").getKeyStore(),
                    PStore.getInstance("").getUserStore());

            CredentialsImpl creds =
                    new CredentialsImpl(userName, providerName,
                        loginContextName, handler);

            // The credentials are handed out only when their status is 0. On any other status the
            // result has no errorReason and no creds.
            if (creds.getAuthenticationStatus() != 0) {
                retval.resultCode = 1;

            } else {
                retval.creds = creds;
                retval.resultCode = 0;
            }

            return retval;
        } catch (RuntimeWrappedException e) {
            // This catch must come before the RuntimeException one. It keeps the exception as the
            // reason instead of wrapping it a second time.
            retval.resultCode = 1;
            retval.errorReason = e;
            return retval;
        } catch (RuntimeException e) {
            retval.resultCode = 1;
            // Any other runtime failure, such as the null authData case, becomes a failure result
            // rather than an exception.
            retval.errorReason = new RuntimeWrappedException("cannot authenticate", e);
            return retval;
        } catch (UnsupportedEncodingException e){
            // UTF-8 support is required on every Java platform, so this is not expected. It is
            // thrown, not returned as a result.
            throw new RuntimeWrappedException(e);
        } catch (BadPasswordException e) {
            // A bad password from the stores propagates to the caller as an exception, not as
            // resultCode 1.
            throw new RuntimeWrappedException(e);
        }
    }


    /**
     * Base continuation of authentication, which is not implemented here.
     * @param challengeData authentication data (eg. password).
     * @param partialCreds credentials from the previous authentication step.
     * @return result of authentication.
     * @see org.garnetor.security.PrincipalAuthenticator#continueAuthentication(byte[],Credentials) continueAuthentication
     */
    public AuthResult continueAuthentication(byte[] challengeData,
            Credentials partialCreds) {
        // This always fails. A multi-step mechanism has to override it.
        AuthResult retval = new AuthResult();
        retval.resultCode = 1;
        retval.errorReason = new RuntimeWrappedException(
            "PrincipalAuthenticator " +
            "cannot perform continueAuthentication.");

        return retval;
    }
}
