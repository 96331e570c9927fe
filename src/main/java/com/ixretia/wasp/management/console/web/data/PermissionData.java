package com.ixretia.wasp.management.console.web.data;

/**
 * The permission edited on the permission page: newType holds a type typed in instead of chosen.
 */
public class PermissionData extends WrappedPermission {

    public String newType;

    public PermissionData() {
    }

    public PermissionData(WrappedPermission permission) {
        super(permission.getType(), permission.getName(), permission.getActions());
    }
}
