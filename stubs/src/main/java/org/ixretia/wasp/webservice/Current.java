// Stand-in for the server core's access to the contexts of the call the current thread serves.
package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.CurrentImpl;

public class Current {
    /** The context of the current call; a thread outside a call gets a context of its own. */
    public static CallContext getCallContext() {
        return CurrentImpl.get().callContext;
    }

    /** The context of the endpoint serving the current call, or null outside a call. */
    public static ServiceEndpointContext getServiceEndpointContext() {
        return CurrentImpl.get().serviceEndpointContext;
    }

    /** The context of the client whose call the current thread makes, or null. */
    public static ServiceClientContext getServiceClientContext() {
        return CurrentImpl.get().serviceClientContext;
    }

    /** 1 while the thread makes a client call, 2 while it serves a call, else 0. */
    public static int getProcessingType() {
        CurrentImpl.ThreadLocals t = CurrentImpl.get();
        return t.serviceClientContext != null ? 1 : t.serviceEndpointContext != null ? 2 : 0;
    }

    public static ServiceInstanceContext getServiceInstanceContext() {
        return CurrentImpl.get().serviceInstanceContext;
    }
}
