// Stand-in for the security core's facade: whether an endpoint requires authorization (kept in its context data),
// a provider's settings (<securityProviderPreferences name="provider"> in wasp/conf), and the server's key
// credentials from the key store.
package org.garnetor.wasp;

import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.spkm.GSSCredentialImpl;

import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.Subject;

import org.garnetor.security.Credentials;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.server.WSContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class WaspSecurity {
    public static final String AUTHORIZATION_REQUIRED = "security.authorizationRequired";

    public static void setAuthorizationRequired(WSContext context, boolean required) throws NoSuchProviderException {
        context.getContextData().put(AUTHORIZATION_REQUIRED, Boolean.valueOf(required));
    }

    /** The settings of the provider, or null; the same for every endpoint. */
    public static Configurable getProviderProperties(ServiceEndpointContext endpoint, String provider) {
        return Configurator.getConfigurable("securityProviderPreferences", provider);
    }

    /** The key of the alias in the key store (opened with the password) and its chain, as credentials of the provider. */
    public static Credentials acquireServerCredentials(String alias, String password, String provider) throws GeneralSecurityException {
        try {
            KeyStore store = PStore.getInstance(null).getKeyStore();
            PrivateKey key = (PrivateKey) store.getKey(alias, password);
            Certificate[] chain = store.getCertificateChain(alias);
            if (key == null || chain == null) throw new GeneralSecurityException("no key " + alias + " in the key store");
            X509Certificate[] certs = new X509Certificate[chain.length];
            System.arraycopy(chain, 0, certs, 0, chain.length);
            Subject subject = new Subject();
            subject.getPrivateCredentials().add(new GSSCredentialImpl(key, certs));
            return new CredentialsImpl(alias, provider, subject);
        } catch (BadPasswordException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }
}
