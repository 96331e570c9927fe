// Stand-in for the engine's registry of an endpoint's service object (endpoint context "core.ws_registry").
package org.garnetor.wasp.server;

public class WSRegistry {
    private final Object service;
    private final java.util.Map instances = new java.util.HashMap();

    public WSRegistry(Object service) {
        this.service = service;
    }

    /** The service object registered under the key (an instance id), else the endpoint's own one. */
    public synchronized Object getService(Object key) {
        Object instance = key == null ? null : instances.get(key);
        return instance != null ? instance : service;
    }

    /** Registers another service object of the endpoint and returns its instance id. */
    public synchronized String registerService(Object instance, boolean persistent) {
        String id = "instance" + (instances.size() + 1);
        instances.put(id, instance);
        return id;
    }
}
