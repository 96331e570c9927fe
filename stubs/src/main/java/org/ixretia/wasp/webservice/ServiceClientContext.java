// Stand-in for the server core's context of a service client, with its context data.
package org.ixretia.wasp.webservice;

import java.util.Map;

public class ServiceClientContext {
    private final ServiceClient client;

    public ServiceClientContext(ServiceClient client) {
        this.client = client;
    }

    public ServiceClient getServiceClient() { return client; }

    public Map getContextData() { return client.getContextData(); }
}
