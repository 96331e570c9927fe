/*
 * Lists the policy roles in a sortable table. Each row links to the role's permissions, an ACL
 * overview and the RemoveRole confirmation, and an Add Role button opens EditRole. The role-name
 * iterator from the policy API is passed to form.initialize as the table's data.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.preferences.Security;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Iterator;

import org.ixretia.wasp.admin.PolicyManagement;

public class Roles extends SecureDomainConsoleTask {
    protected static Category cat;
    public static String ID = "pstore.Roles";
    public static final String ACTION_REMOVE_ROLE = "ACTION_REMOVE_ROLE";
    public static final String ACTION_ADD_ROLE    = "ACTION_ADD_ROLE";

    public void processPage() throws WebException {
        Security.initializeLeftMenu(context, container.getLeftGroup());

        PolicyManagement pm = (PolicyManagement)
                dm.getCurrentServer().getApi(PolicyManagement.class);

        Iterator roleNameList = null;

        // Only reading the role names is guarded; a failure shows an error bean and an empty form
        // instead of the table.
        try {
            roleNameList = pm.getRoleNames();
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);

            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);

            return;
        }

        Group main = container.getMainGroup();

        SortedGroupList roleList = new SortedGroupList(context);

        // Rows are sorted by "." — the element itself, the role name.
        roleList.setDefaultSortingField(".");
        roleList.setName("roleList");
        main.addWebBean(roleList);

        WebBeanValue value = new WebBeanValue(context);

        value.setName("role");
        value.setCaption("ACL_Role");
        value.setPropertyName(".");
        roleList.addPaternWebBean(value);

        Control roleACL = new Control(context);

        // Each row passes its role name under UserAcl.ROLE_NAME to the permissions task.
        roleACL.addPropertyParameter(UserAcl.ROLE_NAME, ".");
        roleACL.setLabel("ACL_Permissions");
        roleACL.setName("roleACL");
        roleACL.setTargetTaskId(UserAcl.ID);
        roleList.addPaternWebBean(roleACL);

        Control aclOwerviewControl = new Control(context);

        aclOwerviewControl.setName("userAclOverview");
        aclOwerviewControl.setLabel("ITM_ACL_overview");
        aclOwerviewControl.setTargetTaskId("pstore.UserOverviewAcl");
        aclOwerviewControl.addPropertyParameter("ROLE_NAME", ".");
        // The overview link is disabled whenever the current server reports it is not secure.
        aclOwerviewControl.setDisabled(!dm.getCurrentServer().isSecure());
        roleList.addPaternWebBean(aclOwerviewControl);

        Control del = new Control(context);

        // RemoveRole.ROLE_NAME is the request parameter RemoveRole reads and then keeps in its
        // local session.
        del.addPropertyParameter(RemoveRole.ROLE_NAME, ".");
        del.setName("delRoleControl");
        del.setLabel("ITM_Delete");
        del.setTargetTaskId(RemoveRole.ID);
        roleList.addPaternWebBean(del);

        Control addRole = new Control(context);

        addRole.setActionName(ACTION_ADD_ROLE);
        addRole.setName("addRole");
        addRole.setActionName(ACTION_ADD_ROLE);
        addRole.setTargetTaskId(EditRole.ID);    
        addRole.setLabel("ACL_Add_Role");
        main.addWebBean(addRole);

        // The iterator is consumed by the form.
        form.initialize(context, roleNameList);
    }

    //-- Category block for automatic generation (do not change or remove) --
    // ----------------- DO NOT MAKE CHANGES OUTSIDE THIS CODE --------------
    static Class  rolesClass;
    static Class class$(String className) {
        try {
        return Class.forName(className);
        } catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
        }
        }

   static { 
        cat = Category.getCategory((rolesClass != null ? rolesClass : (rolesClass = class$("com.ixretia.wasp.management.console.web.task.pstore.Roles"))).getName());
        }
   // ----------------- END OF AUTOMATICALLY GENERATED CODE -----------------
   //-- Category block end  --
}
