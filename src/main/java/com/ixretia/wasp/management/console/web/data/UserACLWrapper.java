/*
 * Describes one ACL entry for a user: its name, whether it is granted, and whether the grant comes
 * through a role. getLabel turns that state into a localized label through the context's resource
 * bundle.
 */
package com.ixretia.wasp.management.console.web.data;

import com.ixretia.web.Context;

public class UserACLWrapper {
    String name;
    boolean set;
    boolean roleInherited;
    Context context;

    private static String REVOKED_LABEL = "ACL_revoked";
    private static String GRANTED_LABEL = "ACL_granted";
    private static String INHERITED_LABEL = "ACL_inherited";

    public UserACLWrapper(Context context, String name, boolean set, boolean roleInherited)
    {
        this.name = name;
        this.set = set;
        this.roleInherited = roleInherited;
        this.context=context;
    }

    /**
     * Leaves context null and roleInherited false, so getLabel needs the four-argument
     * constructor.
     */
    public UserACLWrapper(String name, boolean set) {
        this.name = name;
        this.set = set;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSet() {
        return set;
    }

    public void setSet(boolean set) {
        this.set = set;
    }

    public boolean isRoleInherited() {
        return roleInherited;
    }

    public void setRoleInherited(boolean roleInherited) {
        this.roleInherited = roleInherited;
    }

    /**
     * Not set gives the revoked label; set and inherited through a role gives the inherited label;
     * set otherwise gives the granted label.
     */
    public String getLabel()
    {
        if(!set)
            return context.getResourceBundle().getString(REVOKED_LABEL);
        else {
            if(this.roleInherited)
                                   return context.getResourceBundle().getString(INHERITED_LABEL);
                               else
                                   return context.getResourceBundle().getString(GRANTED_LABEL);
        }

    }


}
