/*
 * Flattens a Permission into three strings (class name, name and actions) so it can travel as a
 * bean. toPermission hands the three strings back to Acl2JavaAcl to build a permission again.
 */
package com.ixretia.wasp.admin.security;

import com.ixretia.security.policy.Acl2JavaAcl;

import java.security.Permission;

import org.ixretia.security.perm.MaskPermission;

/**
 * A permission passed as its class name, name and actions (the mask of a MaskPermission).
 */
public class WrappedPermission {

    private String className;
    private String name;
    private String actions;

    public WrappedPermission() {
    }

    public WrappedPermission(Permission permission) {
        this.className = permission.getClass().getName();
        this.name = permission.getName();
        // A MaskPermission keeps its mask as a decimal string instead of getActions(). For
        // example, mask 5 becomes "5".
        this.actions = permission instanceof MaskPermission
            ? String.valueOf(((MaskPermission) permission).getMask())
            : permission.getActions();
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    /**
     * The result depends on Acl2JavaAcl resolving className with whatever name and actions are
     * set. Nothing here checks that the three fields agree with each other.
     */
    public Permission toPermission() {
        return Acl2JavaAcl.toPermission(className, name, actions);
    }
}
