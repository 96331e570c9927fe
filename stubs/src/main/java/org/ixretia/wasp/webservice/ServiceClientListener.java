// Stand-in for the server core's client listener: Registry.addListener(ServiceClientListener) registers it, and
// each client made by ServiceClient.create (Registry.lookup) is handed to onLookup before it is used.
package org.ixretia.wasp.webservice;

public interface ServiceClientListener {
    void onLookup(ServiceClient serviceClient) throws LookupException;
}
