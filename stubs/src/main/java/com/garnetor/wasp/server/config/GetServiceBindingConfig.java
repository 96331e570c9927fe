// Stand-in for the server core's settings of an HTTP GET endpoint (<GetServiceBinding name="path">).
package com.garnetor.wasp.server.config;

public interface GetServiceBindingConfig extends ServiceBindingConfig {
}
