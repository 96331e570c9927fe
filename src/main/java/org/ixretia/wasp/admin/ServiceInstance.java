/*
 * Identifies a service instance by context, namespace and name. equals compares all three
 * null-safely, while hashCode hashes only the name, which stays consistent because equal instances
 * share a name.
 */
package org.ixretia.wasp.admin;

/**
 * Names a service instance: its context, target namespace and name.
 */
public class ServiceInstance {
    public String context;
    public String targetNamespace;
    public String name;

    public ServiceInstance() {
    }

    public ServiceInstance(String context, String targetNamespace, String name) {
        this.context = context;
        this.targetNamespace = targetNamespace;
        this.name = name;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ServiceInstance)) {
            return false;
        }
        ServiceInstance s = (ServiceInstance) o;
        return same(context, s.context) && same(targetNamespace, s.targetNamespace) && same(name, s.name);
    }

    /**
     * Null-safe equality, also used by ServiceEndpoint.equals: two nulls are equal, a null and a
     * non-null are not.
     */
    static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public String toString() {
        return "ServiceInstance[" + context + ", " + targetNamespace + ", " + name + "]";
    }
}
