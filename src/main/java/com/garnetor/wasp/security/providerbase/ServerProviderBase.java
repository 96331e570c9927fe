package com.garnetor.wasp.security.providerbase;

import com.garnetor.debug.Category;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.wasp.security.util.ServerProviderHelper;

import java.util.Map;

import org.garnetor.security.spi.ServerSecurityProvider;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

/**
 * Base class for wire server providers (especially from built-in providers).
 * <p>Implements {@link org.garnetor.security.spi.ServerSecurityProvider}
 * interface. Thus this class must implement all methods
 * from {@link org.garnetor.security.spi.ClientSecurityProvider}, as well,
 * but it does not have implementation of every.
 * Thus particular security provider should extend this class
 * plus some class that implement these missing methods.</p>
 *
 */
public abstract class ServerProviderBase extends ClientProviderBase
        implements ServerSecurityProvider {

    // interceptor-names
    public static final String HTTP_BASIC_SERVER_INTERCEPTOR_NAME =
            "[system][http://ixretia.com/wasp/app/security_providers][HttpBasicServerInterceptor]";
    /**
     * These names are keys into the InterceptorRepository. A subclass assigns one of them to
     * serverInterceptorName for the accepting side.
     */
    public static final String HTTP_DIGEST_SERVER_INTERCEPTOR_NAME =
            "[system][http://ixretia.com/wasp/app/security_providers][HttpDigestServerInterceptor]";
    public static final String KERBEROS_SERVER_INTERCEPTOR_NAME =
            "[system][http://ixretia.com/wasp/app/security_providers][KerberosServerInterceptor]";
    public static final String SSL_SERVER_INTERCEPTOR_NAME =
            "[system][http://ixretia.com/wasp/app/security_providers][SSLInterceptor]";
    public static final String SPKM_SERVER_INTERCEPTOR_NAME =
            "[system][http://ixretia.com/wasp/app/security_providers][GSSServerInterceptor]";

    // provider-names
    public static final String [] HTTP_BASIC_SERVER_NAMES = new String[]{"HttpBasic"};
    /**
     * The server provider names are the same strings as the client ones, so one provider answers
     * to the same name on both sides.
     */
    public static final String [] HTTP_DIGEST_SERVER_NAMES = new String[]{"HttpDigest"};
    public static final String [] KERBEROS_SERVER_NAMES = new String[]{"Kerberos"};
    public static final String [] SSL_SERVER_NAMES = new String[]{"SSL"};
    public static final String [] SPKM_SERVER_NAMES = new String[]{"SPKM"};

    /** Category */
    private final static Category log = Category.getCategory("com.garnetor.wasp.security.providerbase.ServerProviderBase");

    /**
     * The name of server interceptor.
     */
    protected String serverInterceptorName = null;

    /**
     * Direction of server interceptor.
     * @see org.garnetor.wasp.interceptor.InterceptorAdapter#DIRECTION_IN
     * @see org.garnetor.wasp.interceptor.InterceptorAdapter#DIRECTION_OUT
     */
    protected int serverInterceptorDirection = 0;


    /**
     * Set state of provider as current provider for initiating processing of
     * server-side response-generator.
     *
     * <p>Example significant argument items for:
     * </p>
     * <dl>
     *   <dt>server-side response-generator = service</dt>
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
     * @see org.garnetor.security.spi.ServerSecurityProvider#setCurrentInitiating(Map) setCurrent
     */
    public void setCurrentInitiating(Map params) {
        // initiating reuses the client-side interceptor handling
        setCurrent(params);
    }


    /**
     * Unset state of provider as current provider for partial
     * processing of server-side response-generator.
     *
     * <p>Example significant argument items for:
     * </p>
     * <dl>
     *   <dt>server-side  response-generator = service</dt>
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
     * @see org.garnetor.security.spi.ServerSecurityProvider#unsetCurrentInitiating(Map) unsetCurrentInitiating
     */
    public void unsetCurrentInitiating(Map params) {
        // Like setCurrentInitiating, this works on clientInterceptorName and the stub in params,
        // not on serverInterceptorName. The two must stay paired so the interceptor that was
        // inserted is the one removed.
        unsetCurrent(params);
    }


    /**
     * Set state of provider as current provider for accepting processing of
     * server-side response-generator.
     *
     * <p>Example significant argument items for:
     * </p>
     * <dl>
     *   <dt>server-side request-receiver = service</dt>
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
     * @see org.garnetor.security.spi.ServerSecurityProvider#setCurrentAccepting(Map) setCurrentAccepting
     */
    public void setCurrentAccepting(Map params) {
        // Unlike setCurrent, params is not checked for null here. The call depends on the helper
        // yielding an endpoint context for these params.
        InterceptorRepository ir = (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");

        // The returned context is used directly. Whatever endpoint it names receives the
        // interceptor.
        ServiceEndpointContext seCtx =
            ServerProviderHelper.getServiceEndpointContext(params);
        // This uses the two-argument insert without a position, unlike the client side, which
        // always inserts at 0. Placement is left to the endpoint's interceptor list.
        seCtx.getServiceEndpoint().getInterceptors().insert(
                ir.getInterceptor(serverInterceptorName),
                serverInterceptorDirection);
    }


    /**
     * Unset state of provider as current provider from accepting processing of
     * server-side response-generator.
     *
     * <p>Example significant argument items for:
     * </p>
     * <dl>
     *   <dt>server-side request-receiver = service</dt>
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
     * @see org.garnetor.security.spi.ServerSecurityProvider#unsetCurrentAccepting(Map) unsetCurrent
     */
    public void unsetCurrentAccepting(Map params) {
        // As with setCurrentAccepting, there is no guard for null params.
        InterceptorRepository ir = (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");

        ServiceEndpointContext seCtx =
            ServerProviderHelper.getServiceEndpointContext(params);
        // Removal repeats the lookup by serverInterceptorName. That name must match the one used
        // in setCurrentAccepting, or the interceptor stays on the endpoint.
        seCtx.getServiceEndpoint().getInterceptors().remove(ir.getInterceptor(serverInterceptorName));
    }
}
