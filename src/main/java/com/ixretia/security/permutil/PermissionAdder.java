/*
 * Passes the code source, principal and permission straight to the policy's addPermission, so a
 * PermissionProcessor walk over permissions grants each one.
 */
package com.ixretia.security.permutil;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;

import org.ixretia.security.policy.UpdateablePolicy;

/**
 * Grants the permission to the principal.
 */
public class PermissionAdder implements PermissionProcessor {
    public void process(UpdateablePolicy policy, CodeSource cs, Principal principal, Permission permission) {
        policy.addPermission(cs, principal, permission);
    }
}
