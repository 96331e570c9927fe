// Stand-in for the server core's life-cycle of a published service: init before the first request, destroy on kill.
package org.ixretia.wasp.webservice;

public interface Initializable {
    void init(ServiceInstance serviceInstance);

    void destroy();
}
