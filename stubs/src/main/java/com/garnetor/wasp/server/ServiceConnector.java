// Stand-in for the server core's connector between a published path and its endpoint and instance.
package com.garnetor.wasp.server;

import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.VersionCollection;

import org.ixretia.wasp.webservice.ServiceInstance;

public class ServiceConnector {
    private final ServiceEndpointImpl endpoint;
    private final VersionCollection olderVersions = new VersionCollection();

    public ServiceConnector(ServiceEndpointImpl endpoint) {
        this.endpoint = endpoint;
    }

    /** The published path. */
    public String getName() { return endpoint.getPath(); }

    public ServiceEndpointImpl getServiceEndpoint() { return endpoint; }

    public ServiceInstance getService() { return endpoint.getServiceInstance(); }

    /** The older versions published beside this one; none in this runtime. */
    public VersionCollection getOlderVersions() { return olderVersions; }

    /** The folder of the package the service was deployed from; null for services published by code. */
    public String getRootPath() { return null; }
}
