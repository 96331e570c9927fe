package org.ixretia.security.perm;

/** The permission of calling operations (actions: operation names, "*" all) of a service endpoint (by path). */
public class WSInvokePermission extends NamedPermission {
    public WSInvokePermission(String endpoint, String operations) {
        super(endpoint, operations);
    }

    public WSInvokePermission(String endpoint, String[] operations) {
        this(endpoint, String.join(",", operations));
    }

    public WSInvokePermission(String endpoint) {
        this(endpoint, "*");
    }
}
