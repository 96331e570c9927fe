// Stand-in for the security core's JAAS login modules: "...NoAN" logins take the name and password as given, a
// certificate login ("CertsMapping") maps the certificate to the user whose key store entry holds it,
// a key login ("Credentials", the SSL client's) takes the key store entry of the name, opened with the password,
// the others check the password (or the HTTP digest response, or the WS-Security "WS-SHA1" password digest,
// computed from the stored password) against the handler's user store.
// The subject gets a principal of the name and a NamePasswordCredential.
package com.garnetor.security.jaas;

import com.garnetor.security.httpdigest.AuthorizationStructureImpl;
import com.garnetor.security.httpdigest.DigestCalculator;
import com.garnetor.security.spkm.GSSCredentialImpl;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.UserPrincipal;

import org.garnetor.security.jaas.NamePasswordCredential;
import org.garnetor.security.pstore.UserStore;

public class NamePasswordLoginModule implements LoginModule {
    private Subject subject;
    private CallbackHandler handler;
    private boolean authenticate;
    private String name;
    private String password;
    private boolean key;
    private GSSCredentialImpl keyCredential;

    public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
        this.subject = subject;
        this.handler = handler;
        this.authenticate = "true".equals(options.get("authenticate"));
        this.key = "true".equals(options.get("key"));
    }

    public boolean login() throws LoginException {
        NameCallback nc = new NameCallback("name");
        PasswordCallback pc = new PasswordCallback("password", false);
        try {
            handler.handle(new Callback[] {nc, pc});
        } catch (Exception e) {
            throw (LoginException) new LoginException("callback failed: " + e).initCause(e);
        }
        name = nc.getName();
        password = pc.getPassword() == null ? null : new String(pc.getPassword());
        if (name == null) throw new FailedLoginException("no user name");
        if (key) {
            try {
                org.garnetor.security.pstore.KeyStore store = ((WaspCallbackHandler) handler).getKeyStore();
                java.security.PrivateKey privateKey = (java.security.PrivateKey) store.getKey(name, password);
                java.security.cert.Certificate[] chain = store.getCertificateChain(name);
                if (privateKey == null || chain == null) throw new FailedLoginException("no key " + name + " in the key store");
                X509Certificate[] certificates = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, certificates, 0, chain.length);
                keyCredential = new GSSCredentialImpl(privateKey, certificates);
            } catch (LoginException e) {
                throw e;
            } catch (Exception e) {
                throw (LoginException) new FailedLoginException(e.toString()).initCause(e);
            }
            return true;
        }
        if (authenticate && handler instanceof WaspCallbackHandler && ((WaspCallbackHandler) handler).isCertificateLogin()) {
            String user;
            try {
                user = ((WaspCallbackHandler) handler).getCertificateUser();
            } catch (Exception e) {
                throw (LoginException) new LoginException(e.toString()).initCause(e);
            }
            if (user == null) throw new FailedLoginException("no user of the certificate: " + name);
            name = user;
            return true;
        }
        if (authenticate) {
            UserStore store = handler instanceof WaspCallbackHandler ? ((WaspCallbackHandler) handler).getUserStore() : null;
            String stored = store == null ? null : store.getPassword(name);
            AuthorizationStructureImpl digest = ((WaspCallbackHandler) handler).getAuthorization();
            if (stored != null && digest != null && "WS-SHA1".equals(digest.getAlgorithm())) {
                java.util.Base64.Decoder b64 = java.util.Base64.getMimeDecoder();
                byte[] nonce = digest.getNonce() == null ? null : b64.decode(digest.getNonce());
                if (java.security.MessageDigest.isEqual(DigestCalculator.getWsSha1PasswordDigest(nonce, digest.getCreated(), stored),
                        b64.decode(digest.getResponse()))) return true;
                throw new FailedLoginException("bad password digest: " + name);
            }
            if (stored != null && digest != null) {
                try {
                    if (DigestCalculator.digestCalcResponse(digest, name, stored, digest.getMethod()).equals(digest.getResponse())) return true;
                } catch (NoSuchAlgorithmException e) {
                    throw (LoginException) new LoginException(e.toString()).initCause(e);
                }
                throw new FailedLoginException("bad digest response: " + name);
            }
            if (stored == null || !stored.equals(password)) throw new FailedLoginException("bad user name or password: " + name);
        }
        return true;
    }

    public boolean commit() {
        subject.getPrincipals().add(new UserPrincipal(name));
        subject.getPrivateCredentials().add(new NamePasswordCredential(name, password));
        if (keyCredential != null) subject.getPrivateCredentials().add(keyCredential);
        return true;
    }

    public boolean abort() {
        name = password = null;
        keyCredential = null;
        return true;
    }

    public boolean logout() {
        subject.getPrincipals().clear();
        subject.getPrivateCredentials().clear();
        return true;
    }
}
