// Stand-in for the server core's service instance: a published object with its settings and state
// (ServiceState: 1 disabled, 4 ready, 8 running).
package org.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;

public interface ServiceInstance {
    Configurable getConfigurable();

    /** The published service object. */
    Object getImplementationObject();

    /** The context of the instance, with its context data. */
    ServiceInstanceContext getContext();

    /** The URL of a file of the instance's web root (the server home). */
    String getResource(String path);

    int getState();

    void enable();

    void disable();

    /** Destroys the service object (Initializable) and disables the instance. */
    void kill();

    /** Waits until the state is one of the states in the mask; false when the time ran out. */
    boolean waitForState(int stateMask, long timeoutMillis) throws InterruptedException;
}
