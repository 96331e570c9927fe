// Stand-in for the server core's context of a service instance, with its context data.
package org.ixretia.wasp.webservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceInstanceContext {
    private final ServiceInstance instance;
    private final Map contextData = new ConcurrentHashMap();

    public ServiceInstanceContext(ServiceInstance instance) {
        this.instance = instance;
    }

    public ServiceInstance getServiceInstance() { return instance; }

    public Map getContextData() { return contextData; }
}
