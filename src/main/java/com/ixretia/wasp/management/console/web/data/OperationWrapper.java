/*
 * Holds one operation's id, its display name and the users allowed on it, as a bean with getters
 * and setters; OperationACLWrapper builds one per operation and a "*" entry whose users are null.
 */
package com.ixretia.wasp.management.console.web.data;

import java.util.Collection;

public class OperationWrapper {
    String operationName;
    Collection users;
    String operationId;

    /**
     * The no-argument constructor leaves all fields null.
     */
    public OperationWrapper() {
    }

    public OperationWrapper(String operationId, String operationName, Collection users) {
        this.operationName = operationName;
        this.users = users;
        this.operationId = operationId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public Collection getUsers() {
        return users;
    }

    public void setUsers(Collection users) {
        this.users = users;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }
}
