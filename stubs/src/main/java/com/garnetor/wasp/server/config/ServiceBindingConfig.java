// Stand-in for the server core's settings of a service endpoint: <ServiceBinding name="path"> in wasp/conf.
package com.garnetor.wasp.server.config;

public interface ServiceBindingConfig {
    String getName();

    /** True when the endpoint's requests and responses go to its debug file (DebugInterceptor). */
    boolean isDebug();

    void setDebug(boolean debug);
}
