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

    public static ServiceInstanceContext getServiceInstanceContext() {
        return CurrentImpl.get().serviceInstanceContext;
    }
}
