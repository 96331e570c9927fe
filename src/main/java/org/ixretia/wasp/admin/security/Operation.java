package org.ixretia.wasp.admin.security;

/**
 * A change of a user's invoke permission of an operation: action 1 grants it, 2 revokes it.
 */
public class Operation {

    public int action;
    public String principalName;

    public Operation() {
    }

    public Operation(int action, String principalName) {
        this.action = action;
        this.principalName = principalName;
    }
}
