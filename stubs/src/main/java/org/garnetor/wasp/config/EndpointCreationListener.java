// Stand-in for the server core's listener of endpoint creation: called by the registry for each new
// endpoint while WSContext and Current are that endpoint's.
package org.garnetor.wasp.config;

public interface EndpointCreationListener {
    void serviceCreated();
}
