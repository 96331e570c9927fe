/*
 * Module that installs the cookie-based sticky-session emulation. load reads LbConfig, and only in
 * cookie-passive mode registers a publish listener that inserts one shared LbServerInterceptor
 * into each published endpoint whose type is not 1. init always registers a listener that inserts
 * one LbClientInterceptor into endpoints of type 1. It also registers that same interceptor by
 * name and appends it to the default client transport chain.
 */
package com.ixretia.wasp.lb_cookies_interceptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

/**
 * This simulates LocalDirector functionality with cookies.
 */
public class LbModule implements Module {

    private static Category log = Category.getCategory("com.ixretia.wasp.lb_cookies_interceptor.LbModule");

    private String mode = null;
    private String stickyName = null;
    private String cookieValue = null;

    public void load(Configurable configuration) throws WaspInternalException {
        LbConfig config = (LbConfig) configuration.narrow(LbConfig.class);
        mode = config.getMode();
        stickyName = config.getStickyName();
        cookieValue = config.getCookieValue();

        // A missing mode defaults to cookie-insert. Any mode other than cookie-passive installs no
        // server interceptor in this module.
        if (mode == null) mode = Utils.STICKY_SESSION_COOKIE_INSERT;
        if (stickyName == null) stickyName = Utils.DEFAULT_STICKY_NAME;

        if (Utils.STICKY_SESSION_COOKIE_PASSIVE.equals(mode)) {
            // A single instance serves every endpoint. It holds only the sticky name and the
            // cookie value, and its per-request value travels through the call context.
            final LbServerInterceptor interceptor = new LbServerInterceptor(stickyName, cookieValue);
            Registry.addListener(

                    new ServiceEndpointListener() {

                        public void onPublish(ServiceEndpoint serviceEndpoint) throws PublishException {
                            // Endpoints of type 1 get the client interceptor in init. Every other
                            // type gets the server interceptor here, inserted with the argument 3.
                            if (((ServiceEndpointImpl)serviceEndpoint).getType() != 1) {
                                serviceEndpoint.getInterceptors().insert(
                                        interceptor,
                                        3
                                        );
                            }
                        }

                        public void onUnpublish(ServiceEndpoint serviceEndpoint) throws PublishException {
                        }

                    }



            );
        }
    }

    public void init() throws WaspInternalException {
        // Register client interceptor
        final LbClientInterceptor interceptor = new LbClientInterceptor();
        // This listener runs for endpoints published after registration and adds the client
        // interceptor only to endpoints of type 1.
        Registry.addListener(
                new ServiceEndpointListener() {

                    public void onPublish(ServiceEndpoint serviceEndpoint) {
                        if (((ServiceEndpointImpl)serviceEndpoint).getType() == 1) {
                            serviceEndpoint.getInterceptors().insert(
                                    interceptor,
                                    3);
                        }


                    }

                    public void onUnpublish(ServiceEndpoint serviceEndpoint) {
                    }
                }

        );
        // Besides the per-endpoint insertion, the interceptor is registered under
        // lbClientInterceptor and added to the clientTransportInterceptors chain.
        InterceptorRepository repository =
                (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
        repository.addInterceptor(Utils.CLIENT_INTERCEPTOR_NAME, interceptor);
        InterceptorChain defaultChain = repository.getChain("clientTransportInterceptors");
        if (defaultChain != null){
            defaultChain.add(Utils.CLIENT_INTERCEPTOR_NAME, 3);
        } else {
            // Without that chain, init fails with an unchecked exception instead of carrying on
            // without the client interceptor.
            throw new RuntimeWrappedException("Unable to get default client interceptor chain : clientTransportInterceptors");
        }
    }

    public void destroy() {
        // intentionally empty
    }

}
