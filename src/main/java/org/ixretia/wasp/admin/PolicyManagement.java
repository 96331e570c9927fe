/*
 * The remote policy service. Most of its methods have the same signatures as those of
 * UpdateablePolicy, but refresh and getPermissions(Subject, CodeSource) are absent, and
 * getPrincipalsOwningPermission and the array lookup getPrincipalsEntries are added.
 */
package org.ixretia.wasp.admin;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Iterator;

import org.ixretia.security.policy.PrincipalEntries;

/**
 * The policy management service (published at /admin/PolicyManagement): grants and revokes the permissions of
 * principals and roles in the server's policy and lists them.
 */
public interface PolicyManagement {
    /**
     * Whether the grant and revoke methods below can change the policy at run time.
     */
    boolean isUpdatable();

    /**
     * Grants every permission of the collection in one call, while addPermission grants a single
     * one and returns a boolean.
     */
    void addPermissions(CodeSource cs, Principal principal, PermissionCollection collection) throws AccessControlException;

    boolean addPermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException;

    boolean removePermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException;

    PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) throws AccessControlException;

    PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted) throws AccessControlException;

    PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException;

    PrincipalEntries getPrincipalsOwningPermission(Permission perm) throws AccessControlException;

    PrincipalEntries getPrincipalEntries() throws AccessControlException;

    /**
     * Looks up the entries for several permissions at once; unlike the other lookups, it declares
     * no AccessControlException.
     */
    PrincipalEntries[] getPrincipalsEntries(Permission[] perms);

    boolean isRoleManager();

    Iterator getRoleNames();

    boolean addPermissionToRole(String roleName, Permission permission);

    boolean removePermissionFromRole(String roleName, Permission permission);

    PermissionCollection getRolePermissions(String roleName);
}
