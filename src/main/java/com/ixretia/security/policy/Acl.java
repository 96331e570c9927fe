package com.ixretia.security.policy;

/**
 * The policy's settings entry (<acl name="wasp">): roles with their permissions, and grants of permissions to
 * principals. A permission is its class name, target name and actions; a WASPRole permission makes the principal
 * a member of the role.
 */
public interface Acl {
    Role[] getRole();

    void setRole(Role[] roles);

    Grant[] getGrant();

    void setGrant(Grant[] grants);

    Role newRole();

    Grant newGrant();

    Perm newPermission();

    interface Role {
        String getName();

        void setName(String name);

        Perm[] getPermission();

        void setPermission(Perm[] permissions);
    }

    interface Grant {
        String getPrincipal();

        void setPrincipal(String principal);

        Perm[] getPermission();

        void setPermission(Perm[] permissions);
    }

    interface Perm {
        String getClassName();

        void setClassName(String className);

        String getName();

        void setName(String name);

        String getActions();

        void setActions(String actions);
    }
}
