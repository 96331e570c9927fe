// Stand-in for the engine's registry of an endpoint's service object (endpoint context "core.ws_registry").
package org.garnetor.wasp.server;

public class WSRegistry {
    private final Object service;

    public WSRegistry(Object service) {
        this.service = service;
    }

    /** The endpoint's service object (the key selects nothing: an endpoint has one). */
    public Object getService(Object key) {
        return service;
    }
}
