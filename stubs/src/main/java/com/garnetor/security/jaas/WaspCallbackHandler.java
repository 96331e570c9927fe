// Stand-in for the security core's JAAS callback handler: answers the name and password callbacks of a
// login (or the digest Authorization of an HTTP digest login) and gives the login module the user store to
// check them against.
package com.garnetor.security.jaas;

import com.garnetor.security.httpdigest.AuthorizationStructureImpl;

import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.garnetor.security.pstore.UserStore;

public class WaspCallbackHandler implements CallbackHandler {
    private final String name;
    private final String password;
    private final UserStore userStore;
    private final Map contextData;
    private AuthorizationStructureImpl authorization;

    public WaspCallbackHandler(String name, String password, UserStore userStore, Map contextData) {
        this.name = name;
        this.password = password;
        this.userStore = userStore;
        this.contextData = contextData;
    }

    /** A login of a name that is given (e.g. mapped from another mechanism's principal), without a password. */
    public WaspCallbackHandler(String name) {
        this(name, null, null, null);
    }

    public WaspCallbackHandler(String name, String password, String id, org.garnetor.security.pstore.KeyStore keyStore, UserStore userStore) {
        this(name, password, userStore, null);
        this.keyStore = keyStore;
    }

    private java.security.cert.X509Certificate[] certificates;
    private org.garnetor.security.pstore.KeyStore keyStore;

    /** A login of the owner of a certificate chain (the subject name of its end certificate); no password is given. */
    public WaspCallbackHandler(java.security.cert.X509Certificate[] chain, org.garnetor.security.pstore.KeyStore keyStore, UserStore userStore) {
        this(chain.length == 0 ? null : chain[0].getSubjectX500Principal().getName(), null, userStore, null);
        this.certificates = chain;
        this.keyStore = keyStore;
    }

    public boolean isCertificateLogin() {
        return certificates != null;
    }

    /**
     * The user whose certificate (that of the key store entry of the user's name) is the end certificate of the
     * chain of a certificate login, or null.
     */
    public String getCertificateUser() throws Exception {
        if (certificates == null || certificates.length == 0 || keyStore == null) return null;
        for (org.garnetor.security.pstore.AliasEntry e : keyStore.getAliasEntries())
            if (certificates[0].equals(userStore.getUserProperty(e.getAlias(), "X509Certificate"))) return e.getAlias();
        return null;
    }

    /** The key store of the login, or null. */
    public org.garnetor.security.pstore.KeyStore getKeyStore() {
        return keyStore;
    }

    /** An HTTP digest login: the name is the authorization's user name; no password is given. */
    public WaspCallbackHandler(AuthorizationStructureImpl authorization, UserStore userStore) {
        this(authorization.getUsername(), null, userStore, null);
        this.authorization = authorization;
    }

    /** The digest Authorization to check, or null for a name/password login. */
    public AuthorizationStructureImpl getAuthorization() {
        return authorization;
    }

    /** The call context data of the login (e.g. the SiteMinder parameters), or null. */
    public Map getContextData() {
        return contextData;
    }

    public UserStore getUserStore() {
        return userStore;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback c : callbacks) {
            if (c instanceof NameCallback) ((NameCallback) c).setName(name);
            else if (c instanceof PasswordCallback)
                ((PasswordCallback) c).setPassword(password == null ? null : password.toCharArray());
            else throw new UnsupportedCallbackException(c);
        }
    }
}
