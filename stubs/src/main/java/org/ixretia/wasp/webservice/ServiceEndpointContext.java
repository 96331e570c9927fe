// Stand-in for the server core's context of a service endpoint, with its context data.
package org.ixretia.wasp.webservice;

import java.util.Map;
import java.util.Collections;
import java.util.HashMap;

public class ServiceEndpointContext {
    private final ServiceEndpoint endpoint;
    private final Map contextData = Collections.synchronizedMap(new HashMap()); // values may be null

    public ServiceEndpointContext(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public ServiceEndpoint getServiceEndpoint() { return endpoint; }

    public Map getContextData() { return contextData; }
}
