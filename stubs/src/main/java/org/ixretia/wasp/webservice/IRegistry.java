// Stand-in for the server core's registry of published endpoints (registered as
// "org.ixretia.wasp.webservice.IRegistry"; Registry is its static face).
package org.ixretia.wasp.webservice;

public interface IRegistry {
    ServiceEndpoint publish(String path, Object service) throws PublishException;

    void unpublish(String path) throws PublishException;

    ServiceEndpoint[] getServiceEndpoints();

    ServiceEndpoint getServiceEndpoint(String path);

    void addListener(ServiceEndpointListener listener);

    void removeListener(ServiceEndpointListener listener);

    /** The client behind a client proxy (Registry.lookup), or null for another object. */
    ServiceClient getServiceClient(Object proxy);
}
