package org.ixretia.security.policy;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.garnetor.wasp.Context;

/**
 * The server's policy: the permissions granted to principals and roles, readable and (when isUpdatable) changed
 * at run time; refresh() stores the changes. The installed one is registered in Context under this class name.
 */
public abstract class UpdateablePolicy {

    protected UpdateablePolicy(Map parameters) {
    }

    /** The installed policy, or null when none is. */
    public static UpdateablePolicy getUpdateablePolicy() {
        return (UpdateablePolicy) Context.getInstance(UpdateablePolicy.class.getName());
    }

    public abstract boolean isUpdatable();

    public abstract void addPermissions(CodeSource cs, Principal principal, PermissionCollection collection) throws AccessControlException;

    public abstract boolean addPermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException;

    public abstract boolean removePermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException;

    public abstract void refresh();

    /** All permissions granted to the subject's principals (with those of their roles). */
    public abstract PermissionCollection getPermissions(Subject subject, CodeSource cs);

    public abstract PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) throws AccessControlException;

    public abstract PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted) throws AccessControlException;

    public abstract PrincipalEntries getPrincipalEntries() throws AccessControlException;

    public abstract PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException;

    public abstract boolean isRoleManager();

    public abstract Iterator getRoleNames();

    public abstract boolean addPermissionToRole(String roleName, Permission permission);

    public abstract boolean removePermissionFromRole(String roleName, Permission permission);

    public abstract PermissionCollection getRolePermissions(String roleName);
}
