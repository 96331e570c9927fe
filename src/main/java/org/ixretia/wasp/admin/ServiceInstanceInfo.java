/*
 * Pairs an admin service instance with its request count and state. Equality and hash code look
 * only at the instance, so two infos with different requests or state still compare equal and
 * collide in a set.
 */
package org.ixretia.wasp.admin;

/**
 * A service instance with its request count and state (ServiceState: 1 disabled, 4 ready, 8 running).
 */
public class ServiceInstanceInfo {
    public ServiceInstance serviceInstance;
    public int requests;
    public int state;

    public ServiceInstanceInfo() {
    }

    public ServiceInstanceInfo(ServiceInstance serviceInstance, int requests, int state) {
        this.serviceInstance = serviceInstance;
        this.requests = requests;
        this.state = state;
    }

    public boolean equals(Object o) {
        return o instanceof ServiceInstanceInfo && ServiceInstance.same(serviceInstance, ((ServiceInstanceInfo) o).serviceInstance);
    }

    public int hashCode() {
        // A null instance hashes to 0.
        return serviceInstance == null ? 0 : serviceInstance.hashCode();
    }

    public String toString() {
        return serviceInstance + " state " + state;
    }
}
