/*
 * Pairs an endpoint with its debug flag. toString appends " debug" only when the flag is set, as
 * in ServiceEndpoint[/svc] debug.
 */
package org.ixretia.wasp.admin;

/**
 * A service endpoint and whether its requests are debugged.
 */
public class ServiceEndpointInfo {
    public ServiceEndpoint serviceEndpoint;
    public boolean debug;

    public ServiceEndpointInfo() {
    }

    public ServiceEndpointInfo(ServiceEndpoint serviceEndpoint, boolean debug) {
        this.serviceEndpoint = serviceEndpoint;
        this.debug = debug;
    }

    public String toString() {
        return serviceEndpoint + (debug ? " debug" : "");
    }
}
