/*
 * Identifies an endpoint by its path and transport method. equals compares only those two and
 * ignores serviceInstance; hashCode uses the path alone, so equal endpoints hash alike.
 */
package org.ixretia.wasp.admin;

/**
 * Names a service endpoint: its path, its service instance and its transport method (2 POST, 4 GET).
 */
public class ServiceEndpoint {
    public String path;
    public ServiceInstance serviceInstance;
    /**
     * Both constructors leave this at 2, which is POST.
     */
    public int transportMethod = 2;

    public ServiceEndpoint() {
    }

    public ServiceEndpoint(String path, ServiceInstance serviceInstance) {
        this.path = path;
        this.serviceInstance = serviceInstance;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ServiceEndpoint)) {
            return false;
        }
        ServiceEndpoint e = (ServiceEndpoint) o;
        // The comparison uses ServiceInstance.same, so it is null-safe: two null paths with the
        // same method count as equal.
        return ServiceInstance.same(path, e.path) && transportMethod == e.transportMethod;
    }

    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    public String toString() {
        return "ServiceEndpoint[" + path + "]";
    }
}
