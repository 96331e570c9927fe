// Stand-in for the server core's listener told of each endpoint published or unpublished.
package org.ixretia.wasp.webservice;

public interface ServiceEndpointListener {
    /** Called before the endpoint takes requests; an exception stops the publishing. */
    void onPublish(ServiceEndpoint serviceEndpoint) throws PublishException;

    void onUnpublish(ServiceEndpoint serviceEndpoint) throws PublishException;
}
