// Stand-in for the security core's facade: an endpoint's security settings (accepting and initiating providers,
// whether it requires authorization, its credentials) kept in the endpoint's context data, a provider's settings
// (<securityProviderPreferences name="provider"> in wasp/conf), and the server's key credentials from the key
// store. The providers are those of <securityPreferences name="main">; any other name is unknown
// (NoSuchProviderException). The invoker is the subject of the credentials the call was authenticated with
// (server Current's received credentials). Authorization: while an endpoint that requires authorization is served
// and a policy is installed (UpdateablePolicy), checkPermission asks the policy for the invoker's permissions;
// elsewhere (unsecured endpoints, the server's own code) every permission is granted.
package org.garnetor.wasp;

import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.spkm.GSSCredentialImpl;
import com.garnetor.wasp.config.SecurityModuleConfig;

import java.security.AccessControlException;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.Permission;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.AuthResult;
import org.garnetor.security.Credentials;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.util.RuntimeWrappedException;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.wasp.server.WSContext;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class WaspSecurity {
    public static final String AUTHORIZATION_REQUIRED = "security.authorizationRequired";
    private static final String ACCEPTING = "org.garnetor.wasp.WaspSecurity.accepting";
    private static final String INITIATING = "org.garnetor.wasp.WaspSecurity.initiating";
    private static final String CREDENTIALS = "org.garnetor.wasp.WaspSecurity.credentials";
    private static final ThreadLocal<Credentials[]> THREAD_CREDENTIALS = new ThreadLocal<>();

    private static Object implementation;

    /** Installs the facade's implementation (the security module does at its load); the methods here do the work. */
    public static synchronized void init(Object securityImplementation) {
        implementation = securityImplementation;
    }

    /** The subject of the authenticated caller of the call being served, or null. */
    public static Subject getInvokerSubject() {
        if (Current.getServiceEndpointContext() == null || Context.getInstance(org.garnetor.security.server.Current.class) == null) return null;
        ReceivedCredentials creds = org.garnetor.security.server.Current.getInstance().getReceivedCredentials();
        return creds == null ? null : creds.getSubject();
    }

    /** The principals of the authenticated caller, or null. */
    public static Iterator getInvokerPrincipals() {
        Subject subject = getInvokerSubject();
        return subject == null ? null : subject.getPrincipals().iterator();
    }

    /** The first principal of the authenticated caller, or null. */
    public static java.security.Principal getInvokerFirstPrincipal() {
        Iterator i = getInvokerPrincipals();
        return i != null && i.hasNext() ? (java.security.Principal) i.next() : null;
    }

    /** Throws AccessControlException when the served endpoint requires authorization and the policy does not grant the invoker the permission. */
    public static void checkPermission(Permission permission) {
        ServiceEndpointContext endpoint = Current.getServiceEndpointContext();
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        if (endpoint == null || policy == null || !Boolean.TRUE.equals(data(endpoint).get(AUTHORIZATION_REQUIRED))) return;
        if (!policy.getPermissions(getInvokerSubject(), null).implies(permission)) {
            java.security.Principal p = getInvokerFirstPrincipal();
            throw new AccessControlException("access denied to " + (p == null ? "an anonymous caller" : p.getName()) + ": " + permission, permission);
        }
    }

    private static void checkProvider(String name) throws NoSuchProviderException {
        if (name == null) return;
        Configurable c = Configurator.getConfigurable("securityPreferences", "main");
        SecurityModuleConfig.SecurityProvider[] providers = c == null ? null
                : ((SecurityModuleConfig) c.narrow(SecurityModuleConfig.class)).getSecurityProviders();
        for (int i = 0; providers != null && i < providers.length; i++) {
            if (name.equals(providers[i].getProviderName())) return;
        }
        throw new NoSuchProviderException("No security provider " + name);
    }

    private static Map data(ServiceEndpointContext context) {
        return context.getContextData();
    }

    public static void setAcceptingProviders(ServiceEndpointContext context, String[] names) throws NoSuchProviderException {
        for (int i = 0; names != null && i < names.length; i++) checkProvider(names[i]);
        // null: the endpoint accepts no provider
        data(context).put(ACCEPTING, names == null ? new String[0] : names);
        // the server security Current puts the providers' interceptors on the endpoint
        Object current = org.garnetor.wasp.Context.getInstance("org.garnetor.security.server.Current");
        if (!(current instanceof org.garnetor.security.server.Current)) return;
        com.ixretia.wasp.webservice.CurrentImpl.ThreadLocals call = com.ixretia.wasp.webservice.CurrentImpl.get();
        ServiceEndpointContext served = call.serviceEndpointContext;
        call.serviceEndpointContext = context;
        try {
            ((org.garnetor.security.server.Current) current).setCurrentAcceptingProviders(names);
        } finally {
            call.serviceEndpointContext = served;
        }
    }

    /** The providers set here, else those the server security Current gave the endpoint (its <ServiceBinding>). */
    public static String[] getAcceptingProviders(ServiceEndpointContext context) {
        String[] names = (String[]) data(context).get(ACCEPTING);
        Object current = org.garnetor.wasp.Context.getInstance("org.garnetor.security.server.Current");
        if (names != null || !(current instanceof org.garnetor.security.server.Current)) return names;
        com.ixretia.wasp.webservice.CurrentImpl.ThreadLocals call = com.ixretia.wasp.webservice.CurrentImpl.get();
        ServiceEndpointContext served = call.serviceEndpointContext;
        call.serviceEndpointContext = context;
        try {
            return ((org.garnetor.security.server.Current) current).getCurrentAcceptingProviders();
        } finally {
            call.serviceEndpointContext = served;
        }
    }

    public static void setInitiatingProvider(ServiceEndpointContext context, String name) throws NoSuchProviderException {
        // null: the endpoint has no initiating provider
        if (name == null) {
            data(context).remove(INITIATING);
            return;
        }
        checkProvider(name);
        data(context).put(INITIATING, name);
    }

    public static String getInitiatingProvider(ServiceEndpointContext context) {
        return (String) data(context).get(INITIATING);
    }

    /** The provider a client's calls authenticate with: made current for the client (its client interceptor). */
    public static void setInitiatingProvider(ServiceClient client, String name) throws NoSuchProviderException {
        checkProvider(name);
        org.garnetor.security.client.Current current = org.garnetor.security.client.Current.getInstance();
        Map stub = java.util.Collections.singletonMap("WebServiceStub", client);
        String old = (String) client.getContextData().get(INITIATING);
        if (old != null && current != null) current.getProvider(old).unsetCurrent(stub);
        client.getContextData().put(INITIATING, name);
        if (name != null && current != null) current.getProvider(name).setCurrent(stub);
    }

    /** A client's provider; for a null client the default (initiatingSecurityProvider of the preferences). */
    public static String getInitiatingProvider(ServiceClient client) {
        if (client != null) return (String) client.getContextData().get(INITIATING);
        Configurable c = Configurator.getConfigurable("securityPreferences", "main");
        return c == null ? null : ((SecurityModuleConfig) c.narrow(SecurityModuleConfig.class)).getInitiatingSecurityProvider();
    }

    /** Whether the application has set credentials for its calls (client Current). */
    public static boolean isAppCredentialsSet() {
        org.garnetor.security.client.Current current = org.garnetor.security.client.Current.getInstance();
        Credentials[] creds = current == null ? null : current.getCredentials();
        return creds != null && creds.length > 0;
    }

    /** A client's credentials; a null client sets those of the calling thread. */
    public static void setCredentials(ServiceClient client, Credentials[] credentials) {
        if (client == null) THREAD_CREDENTIALS.set(credentials);
        else {
            client.getContextData().put(CREDENTIALS, credentials);
            client.getContextData().put("Stub.credentials", credentials);
        }
    }

    /** The credentials the client security Current's provider makes of the identity and password, or null. */
    public static Credentials acquireClientCredentials(String identity, String password, String provider) throws NoSuchProviderException {
        checkProvider(provider);
        org.garnetor.security.client.Current current = org.garnetor.security.client.Current.getInstance();
        if (current == null) return null;
        AuthResult r = current.getAuthenticator(provider).authenticate(identity, password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return r.resultCode == 0 ? r.creds : null;
    }

    public static void setAuthorizationRequired(ServiceEndpointContext context, boolean required) throws NoSuchProviderException {
        data(context).put(AUTHORIZATION_REQUIRED, Boolean.valueOf(required));
    }

    public static void setAuthorizationRequired(WSContext context, boolean required) throws NoSuchProviderException {
        context.getContextData().put(AUTHORIZATION_REQUIRED, Boolean.valueOf(required));
    }

    public static boolean isAuthorizationRequired(ServiceEndpointContext context) throws NoSuchProviderException {
        return Boolean.TRUE.equals(data(context).get(AUTHORIZATION_REQUIRED));
    }

    /** The settings of the provider, or null; the same for every endpoint. */
    public static Configurable getProviderProperties(ServiceEndpointContext endpoint, String provider) {
        return Configurator.getConfigurable("securityProviderPreferences", provider);
    }

    /** The settings of the provider for a client, or null; the same for every client. */
    public static Configurable getProviderProperties(ServiceClient client, String provider) {
        return Configurator.getConfigurable("securityProviderPreferences", provider);
    }

    /** The interface of the provider's settings; the providers here have none. */
    public static Class getProviderPropertiesIface(String provider) throws NoSuchProviderException {
        checkProvider(provider);
        return null;
    }

    /**
     * The key of the alias in the key store (opened with the password) and its chain, as credentials of the
     * provider. A missing key or a wrong password is wrapped in a RuntimeWrappedException.
     */
    public static Credentials acquireServerCredentials(String alias, String password, String provider) throws NoSuchProviderException {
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
        } catch (NoSuchProviderException e) {
            throw e;
        } catch (BadPasswordException | GeneralSecurityException e) {
            throw new RuntimeWrappedException(e.getMessage(), e);
        }
    }

    /** Drops the credentials of the calling thread; none are kept per thread here. */
    public static void resetCredentials() {
        THREAD_CREDENTIALS.remove();
    }

    public static void setCredentials(ServiceEndpointContext context, Credentials[] credentials) {
        data(context).put(CREDENTIALS, credentials);
    }
}
