// Stand-in for the server core's service instance: the published object, its settings and its state; it is also
// the WebServiceContext of an older-style service.
package com.ixretia.wasp.webservice;

import org.garnetor.config.Configurable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceInstanceContext;
import org.ixretia.wasp.webservice.ServiceState;

public class ServiceInstanceImpl implements ServiceInstance, WebServiceContext {
    private final Object service;
    private final Configurable configurable;
    private final ServiceInstanceContext context = new ServiceInstanceContext(this);
    private int state = ServiceState.DISABLED;
    private int running;

    private String name;

    private final com.garnetor.wasp.server.adaptor.InstanceNumberLimitorImpl instanceNumberLimitor = new com.garnetor.wasp.server.adaptor.InstanceNumberLimitorImpl();

    /** The limit of the service objects made for calls when the endpoint instantiates them automatically. */
    public com.garnetor.wasp.server.adaptor.InstanceNumberLimitorImpl getInstanceNumberLimitor() { return instanceNumberLimitor; }

    public ServiceInstanceImpl(Object service, Configurable configurable) {
        this.service = service;
        this.configurable = configurable;
    }

    /** An instance named after the path it is published under (its toString, the name management sees). */
    public ServiceInstanceImpl(Object service, Configurable configurable, String name) {
        this(service, configurable);
        this.name = name;
    }

    public String toString() { return name != null ? name : super.toString(); }

    /** The published object. */
    public Object getService() { return service; }

    /** The log category of the service's class. */
    public com.garnetor.debug.Category getDebugCategory() { return com.garnetor.debug.Category.getCategory(service.getClass().getName()); }

    public Object getImplementationObject() { return service; }

    public Configurable getConfigurable() { return configurable; }

    public ServiceInstanceContext getContext() { return context; }

    public Configurable getServiceConfigurable() { return configurable; }

    public Configurable getServiceInstanceConfigurable() { return configurable; }

    public String getRootPath() { return Wasp.getWaspLocation(); }

    public String getResource(String path) {
        try {
            String root = getRootPath();
            java.io.File home = root.startsWith("file:") ? new java.io.File(java.net.URI.create(root)) : new java.io.File(root);
            return new java.io.File(home, path).toURI().toURL().toString();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    public synchronized int getState() { return state; }

    private synchronized void setState(int s) {
        state = s;
        notifyAll();
    }

    public void enable() { setState(running > 0 ? ServiceState.RUNNING : ServiceState.READY); }

    public void disable() { setState(ServiceState.DISABLED); }

    public void kill() {
        disable();
        if (service instanceof Initializable) ((Initializable) service).destroy();
        if (service instanceof org.garnetor.webservice.server.Initializable)
            ((org.garnetor.webservice.server.Initializable) service).destroy();
    }

    public synchronized boolean waitForState(int stateMask, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while ((state & stateMask) == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /** Counts a call in; false when the instance is disabled. */
    public synchronized boolean enter() {
        if (state == ServiceState.DISABLED) return false;
        running++;
        state = ServiceState.RUNNING;
        return true;
    }

    public synchronized void leave() {
        if (--running == 0 && state == ServiceState.RUNNING) setState(ServiceState.READY);
    }
}
