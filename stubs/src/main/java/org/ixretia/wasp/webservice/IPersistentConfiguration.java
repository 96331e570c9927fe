// Stand-in for the server core's access to the stored settings of endpoints and their interceptors (registered in
// Context under this interface's name).
package org.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;

public interface IPersistentConfiguration {
    /** The endpoint's <ServiceBinding name="path"> entry of the settings files, or null when it has none. */
    Configurable getServiceEndpointConfiguration(ServiceEndpoint endpoint);

    /** The settings of the interceptor at the position of the endpoint's chain, or null when it was added as an object. */
    Configurable getInterceptorConfiguration(int position, ServiceEndpoint endpoint);
}
