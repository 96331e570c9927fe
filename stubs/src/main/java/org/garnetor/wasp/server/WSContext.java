// Stand-in for the server core's context of the endpoint being served or created (over Current).
package org.garnetor.wasp.server;

import java.util.Map;

import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class WSContext {
    private final ServiceEndpointContext context;

    private WSContext(ServiceEndpointContext context) {
        this.context = context;
    }

    /** The context of the current thread's endpoint, or null outside one. */
    public static WSContext getInstance() {
        ServiceEndpointContext c = Current.getServiceEndpointContext();
        return c == null ? null : new WSContext(c);
    }

    public String getPath() {
        return context.getServiceEndpoint().getPath();
    }

    public Map getContextData() {
        return context.getContextData();
    }
}
