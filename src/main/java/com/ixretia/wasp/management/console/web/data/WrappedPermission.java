package com.ixretia.wasp.management.console.web.data;

import com.ixretia.security.policy.Acl2JavaAcl;

import java.security.Permission;

import org.ixretia.security.perm.MaskPermission;

/**
 * A permission as its type (class name), name and actions, as the permission pages edit it.
 */
public class WrappedPermission implements java.io.Serializable {

    String type;
    String name;
    String actions;

    public WrappedPermission() {
    }

    public WrappedPermission(Permission permission) {
        this(permission.getClass().getName(), permission.getName(),
            permission instanceof MaskPermission ? String.valueOf(((MaskPermission) permission).getMask()) : permission.getActions());
    }

    public WrappedPermission(String type, String name, String actions) {
        this.type = type;
        this.name = name;
        this.actions = actions;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    /** The permission of the type, made through its (name, actions), (name, mask), (name) or () constructor. */
    public Permission toPermission() {
        return Acl2JavaAcl.toPermission(type, name, actions);
    }
}
