// Stand-in for the server core's per-thread state behind Current: the contexts of the call being served.
package com.ixretia.wasp.webservice;

import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

public class CurrentImpl {
    private static final ThreadLocal<ThreadLocals> current = ThreadLocal.withInitial(ThreadLocals::new);

    public static class ThreadLocals {
        public CallContext callContext = new CallContextImpl();
        public ServiceClientContext serviceClientContext;
        public ServiceEndpointContext serviceEndpointContext;
        public ServiceInstanceContext serviceInstanceContext;
        /** 1 while a client call is processed, 0 while a request is served. */
        public int processingType;
    }

    public static ThreadLocals get() {
        return current.get();
    }

    /** Starts a call of the endpoint on this thread, with a fresh call context. */
    public static ThreadLocals begin(ServiceEndpointImpl endpoint) {
        ThreadLocals t = new ThreadLocals();
        t.serviceEndpointContext = endpoint.getContext();
        t.serviceInstanceContext = ((ServiceInstanceImpl) endpoint.getServiceInstance()).getContext();
        current.set(t);
        return t;
    }

    public static void end() {
        current.remove();
    }
}
