// Stand-in for the server core's context that an older-style service (webservice.server.Initializable) gets.
package org.garnetor.webservice.server;

import org.garnetor.config.Configurable;

public interface WebServiceContext {
    /** The URL of the service's folder: the server home for services published by code. */
    String getRootPath();

    Configurable getServiceConfigurable();

    /** The settings of the service instance (<ServiceInstance name="path">). */
    Configurable getServiceInstanceConfigurable();
}
