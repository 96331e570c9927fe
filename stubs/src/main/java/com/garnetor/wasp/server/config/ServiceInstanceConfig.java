// Stand-in for the server core's settings of a service instance (<ServiceInstance name="path">).
package com.garnetor.wasp.server.config;

public interface ServiceInstanceConfig {
    String getName();

    boolean isDisabled();

    void setDisabled(boolean disabled);
}
