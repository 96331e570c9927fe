// Stand-in for the server core's endpoint listener that is also told when publishing has finished.
package org.ixretia.wasp.webservice;

public interface IServiceEndpointListener extends ServiceEndpointListener {
    void onPublishDone(ServiceEndpoint serviceEndpoint);
}
