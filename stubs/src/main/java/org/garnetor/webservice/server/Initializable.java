// Stand-in for the server core's older life-cycle of a published service: init with its WebServiceContext
// before the first request, destroy on kill.
package org.garnetor.webservice.server;

public interface Initializable {
    void init(WebServiceContext serviceContext);

    void destroy();
}
