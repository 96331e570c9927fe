package com.garnetor.wasp.client.config;

/**
 * The settings of a service client (ServiceClient.getConfigurable()): the security provider its
 * calls are authenticated with ("no" for none).
 */
public interface ServiceConfig {
    String getSecurityProvider();
}
