package com.ixretia.wasp.management.console.web.data;

import org.ixretia.wasp.admin.ServiceEndpointInfo;

/**
 * View for existing service for the web console.
 */
public class ServiceEndpointView {

    /**
     * Managed service endpoint
     */
    public ServiceEndpointInfo endpointInfo;

    /**
     * Service state.
     */
    public int state;

    /**
     * Construct service view for the web console.
     * @param endpointInfo
     * @param state
     */
    public ServiceEndpointView(ServiceEndpointInfo endpointInfo, int state) {
        // Stores both values as given; state is a raw int with no checks.
        this.endpointInfo = endpointInfo;
        this.state = state;
    }  
}
