/*
 * Confirmation page for removing a role, reached from the Roles list with the role name as a
 * request parameter. The name is kept in the local session so the later submission, which lacks
 * that parameter, still knows which role it acts on. On the remove action it calls the policy API,
 * clears the server cache and returns one level.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.preferences.Security;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Iterator;

import org.ixretia.wasp.admin.PolicyManagement;

public class RemoveRole extends SecureDomainConsoleTask {
    protected static Category cat;
    public static String ID = "pstore.RemoveRole";
    public static final String ACTION_REMOVE_ROLE = "ACTION_REMOVE_ROLE";
    public static final String ACTION_ADD_ROLE = "ACTION_ADD_ROLE";
    public static String ROLE_NAME  ="ROLE_NAME";

    public void processPage() throws WebException {
        Security.initializeLeftMenu(context, container.getLeftGroup());

        String roleName;

        roleName = request.getParameter(ROLE_NAME);

        // The first request carries ROLE_NAME and stores it; the button post carries none and
        // reads the stored value back, so this order must be kept.
        if (roleName == null) {
            roleName = (String) localSession.getValue(ROLE_NAME);
        } else {
            localSession.putValue(ROLE_NAME, roleName);
        }

        PolicyManagement pm = (PolicyManagement)
                dm.getCurrentServer().getApi(PolicyManagement.class);

        Iterator roleNameList = pm.getRoleNames();

        Group main = container.getMainGroup();
        Group removeRoleGroup = new Group(context);

        removeRoleGroup.setName("removeRoleGroup");
        removeRoleGroup.setCaption("ACL_Remove_Role");
        main.addWebBean(removeRoleGroup);

        WebBeanValue roleNameBean = new WebBeanValue(context);
        roleNameBean.setName("roleName");
        roleNameBean.setCaption("ACL_Role");
        roleNameBean.setValue(roleName);
        removeRoleGroup.addWebBean(roleNameBean);

        Control back = new Control(context);
        back.setName("back");
        back.setLabel("GL_Back");
        // Back targets one session-stack level above the current depth.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        removeRoleGroup.addWebBean(back);

        Control control = new Control(context);
        control.setCaption("ACL_Remove_Role");
        control.setName("removeRole");
        control.setLabel("ACL_Remove_Role");
        control.setActionName(ACTION_REMOVE_ROLE);
        removeRoleGroup.addWebBean(control);

        String action = request.getParameter("action");

        // After removePermissionFromRole the server cache is cleared so later pages read the
        // changed policy before the task returns.
        if (ACTION_REMOVE_ROLE.equals(action)) {
            pm.removePermissionFromRole(roleName,
                null);
            dm.getCurrentServer().clearCache(context);
            context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
        }

        // The form is initialized with the role-name iterator on every path, including after
        // returnFromTask has been called.
        form.initialize(context, roleNameList);
    }

    //-- Category block for automatic generation (do not change or remove) --
    // ----------------- DO NOT MAKE CHANGES OUTSIDE THIS CODE --------------
    static Class  removeRoleClass;
    static Class class$(String className) {
        try {
        return Class.forName(className);
        } catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
        }
        }

   static { 
        cat = Category.getCategory((removeRoleClass != null ? removeRoleClass : (removeRoleClass = class$("com.ixretia.wasp.management.console.web.task.pstore.RemoveRole"))).getName());
        }
   // ----------------- END OF AUTOMATICALLY GENERATED CODE -----------------
   //-- Category block end  --
}
