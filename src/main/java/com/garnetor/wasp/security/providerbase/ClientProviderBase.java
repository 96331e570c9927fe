package com.garnetor.wasp.security.providerbase;

import com.garnetor.debug.Category;
import com.garnetor.wasp.interceptor.InterceptorRepository;

import java.util.Map;
import java.util.Properties;

import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.spi.ClientSecurityProvider;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Base class for wire client providers (especially from built-in providers).
 * <p>Implements {@link org.garnetor.security.spi.ClientSecurityProvider
 * ClientSecurityProvider} interface.
 * Particular GarneTorEnterprise security provider should extend this class.</p>
 * <p>Even thought this class does not implement abstract methods from
 * {@link org.garnetor.security.spi.ClientSecurityProvider ClientSecurityProvider},
 * particular security provider may want extend other base class
 * (eg. {@link com.garnetor.wasp.security.providerbase.ServerProviderBase ServerProviderBase})</p>
 */
public abstract class ClientProviderBase implements ClientSecurityProvider {
    /** Category */
    private final static Category log = Category.getCategory("com.garnetor.wasp.security.providerbase.ClientProviderBase");

    // interceptors' names
    public static final String HTTP_BASIC_CLIENT_INTERCEPTOR_NAME = "[system][http://ixretia.com/wasp/app/security_providers][HttpBasicClientInterceptor]";
    /**
     * These bracketed strings are keys into the InterceptorRepository. A subclass assigns one of
     * them to clientInterceptorName, and setCurrent and unsetCurrent then look it up.
     */
    public static final String HTTP_DIGEST_CLIENT_INTERCEPTOR_NAME = "[system][http://ixretia.com/wasp/app/security_providers][HttpDigestClientInterceptor]";
    public static final String KERBEROS_CLIENT_INTERCEPTOR_NAME = "[system][http://ixretia.com/wasp/app/security_providers][KerberosClientInterceptor]";
    public static final String SSL_CLIENT_INTERCEPTOR_NAME = "";
    public static final String SPKM_CLIENT_INTERCEPTOR_NAME = "[system][http://ixretia.com/wasp/app/security_providers][GSSClientInterceptor]";

    // provider-names
    public static final String [] HTTP_BASIC_CLIENT_NAMES = new String[]{"HttpBasic"};
    /**
     * Each array holds one provider name. A subclass may assign one of these arrays to names, and
     * getNames returns that same array object.
     */
    public static final String [] HTTP_DIGEST_CLIENT_NAMES = new String[]{"HttpDigest"};
    public static final String [] KERBEROS_CLIENT_NAMES = new String[]{"Kerberos"};
    public static final String [] SSL_CLIENT_NAMES = new String[]{"SSL"};
    public static final String [] SPKM_CLIENT_NAMES = new String[]{"SPKM"};

    /**
     * Names of the provider.
     */
    protected String [] names = null;

    /**
     * Authenticator used at server side to authenticate client.
     */
    protected PrincipalAuthenticator authenticator = null;

    /**
     * The name of interceptor.
     */
    protected String clientInterceptorName = null;

    /**
     * Direction of interceptor.
     * @see com.garnetor.wasp.interceptor.InterceptorAdapter#DIRECTION_IN
     * @see com.garnetor.wasp.interceptor.InterceptorAdapter#DIRECTION_OUT
     */
    protected int clientInterceptorDirection = 0;


    /**
     * Get the type of properties used by this provider.
     * @return the type of properties used by this provider.
     */
    public abstract Class getPropertiesIface();


    /**
     * Get new instance of {@link java.util.Properties} for this provider.
     * @return new instance of {@link java.util.Properties} for this provider.
     */
    public Properties getProperties() {
        // A fresh, empty Properties is built on every call, so a caller's changes never reach the
        // provider or other callers.
        return new Properties();
    }


    /**
     * Get authenticator of this provider (client side can return null).
     * Returned instance can be used for default registration of provider to
     * {@link ProviderRegistry}.
     * @return authenticator of this provider.
     */
    public PrincipalAuthenticator getAuthenticator() {
        // This stays null unless a subclass assigns it. Client-side providers may leave it that
        // way.
        return authenticator;
    }


    /**
     * Get names of the providers.
     * @return names of the providers.
     */
    public String [] getNames() {
        // This returns the array held in the field itself, not a copy. It is null until a subclass
        // assigns names.
        return names;
    }


    /**
     * Reset static data in contexts.
     * @param params map of <em>name/value</em> parameters representing
     *   configuration of provider. Security provider treats this parameters
     *   in provider-specific way.
     */
    public abstract void resetContexts(Map params);


    /**
     * Set state of provider as current provider for given arguments.
     * Should be invoked at the beginning of initiating of message exchange
     * (eg. call on client side).
     *
     * <p>Example significant argument items for:
     * </p>
     * <dl>
     *   <dt>client-side = client</dt>
     *     <dd><ul>
     *     <li>{@link org.garnetor.wasp.transport.Sender Sender} = sender</li>
     *     <li>{@link org.garnetor.wasp.ServiceMethod ServiceMethod} = call</li>
     *     </ul></dd>
     *   <dt>server-side = service</dt>
     *     <dd><ul>
     *     <li>{@link org.garnetor.wasp.transport.Transport Transport} =
     *                                         transport</li>
     *     <li>{@link org.garnetor.wasp.webservice.ServiceEndpoint ServiceEndpoint}
     *                                         = service</li>
     *     </ul></dd>
     * </dl>
     *
     * <p>This default implementation of sets interceptor by its name.</p>
     *
     * @param params arbitrary object to provide additional context for
     *   set-operation (for example from {@link com.garnetor.iscript.ExecContext ExecContext})
     * @see org.garnetor.security.spi.ClientSecurityProvider#setCurrent(Map) setCurrent
     */
    public void setCurrent(Map params) {
        // With no params there is no stub to attach to, so the call does nothing.
        if (params == null) return;

        // The stub is expected under the key "WebServiceStub". A value of another type fails the
        // cast with ClassCastException. A missing value makes the call a no-op.
        ServiceClient sc = (ServiceClient) params.get("WebServiceStub");
        if (sc == null) return;

        // The repository is fetched from the global Context on every call rather than cached.
        InterceptorRepository ir = (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");

        // Position 0 puts this provider's interceptor ahead of any interceptors the stub already
        // has. The direction comes from clientInterceptorDirection, which is 0 unless a subclass
        // changes it.
        sc.getInterceptors().insert(0, ir.getInterceptor(clientInterceptorName),
            clientInterceptorDirection);

    }


    /**
     * Unset state of provider as current provider for given arguments.
     * This is called at the end of message exchange.
     *
     * <p>Example significant argument items for:
     * </p>
     * <dl>
     *   <dt>client-side = client</dt>
     *     <dd><ul>
     *     <li>{@link org.garnetor.wasp.transport.Sender Sender} = sender</li>
     *     <li>{@link org.garnetor.wasp.ServiceMethod ServiceMethod} = call</li>
     *     </ul></dd>
     *   <dt>server-side = service</dt>
     *     <dd><ul>
     *     <li>{@link org.garnetor.wasp.transport.Transport Transport} =
     *                                         transport</li>
     *     <li>{@link org.garnetor.wasp.webservice.ServiceEndpoint ServiceEndpoint}
     *                                         = service</li>
     *     </ul></dd>
     * </dl>
     *
     * <p>This default implementation removes interceptor given by its name.</p>
     *
     * @param params arbitrary object to provide additional context for
     *   set-operation (for example from {@link com.garnetor.iscript.ExecContext ExecContext})
     * @see org.garnetor.security.spi.ClientSecurityProvider#unsetCurrent(Map) unsetCurrent
     */
    public void unsetCurrent(Map params) {
        // Same guards as setCurrent, so a call that attached nothing also removes nothing.
        if (params == null) return;

        ServiceClient sc = (ServiceClient) params.get("WebServiceStub");
        if (sc == null) return;

        InterceptorRepository ir = (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");

        // Removal looks the interceptor up again by clientInterceptorName. That name must not
        // change between setCurrent and unsetCurrent, or the inserted interceptor stays on the
        // stub.
        sc.getInterceptors().remove(ir.getInterceptor(clientInterceptorName));
    }
}
