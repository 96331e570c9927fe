package com.ixretia.security.permutil;

import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;

import org.ixretia.security.policy.UpdateablePolicy;

/**
 * Does one thing with a principal's permission in a policy (grants it, removes it), so that the same walk over a
 * package's permissions serves granting and removal.
 */
public interface PermissionProcessor {
    void process(UpdateablePolicy policy, CodeSource cs, Principal principal, Permission permission);
}
