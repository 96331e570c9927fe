/*
 * Builds a console page with a role-name field, a back control and an add control. On the save
 * action it registers the typed name as a role through the current server's policy management API
 * and then returns to the calling task. The form is laid out and initialized on every request, so
 * the same page is rendered again whenever no save action arrives.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.preferences.Security;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;

import org.ixretia.wasp.admin.PolicyManagement;

public class EditRole extends SecureDomainConsoleTask {

    protected static Category cat = Category.getCategory(EditRole.class.getName());
    public static String ID = "pstore.EditRole";

    public static final String ACTION_SAVE_ROLE = "ACTION_SAVE_ROLE";
    public static final String ACTION_ADD_ROLE = "ACTION_ADD_ROLE";
    public static final String ACTION_ADD_PERMISSION_ROLE = "ACTION_PERMISSION_ROLE";

    public void processPage() throws WebException {
        Security.initializeLeftMenu(context, container.getLeftGroup());
        String action = request.getParameter("action");
        Group main = container.getMainGroup();
        Group addRoleGroup = new Group(context);
        addRoleGroup.setName("addRoleGroup");
        addRoleGroup.setCaption("ACL_Add_Role");
        main.addWebBean(addRoleGroup);

        Input roleNameInput = new Input(context);
        roleNameInput.setName("inputRoleName");
        roleNameInput.setCaption("ACL_Role_Name");
        addRoleGroup.addWebBean(roleNameInput);

        Control control = new Control(context);
        control.setName("back");
        control.setLabel("GL_Back");
        // Back targets the session stack level just below the current one; for example, depth 3
        // gives 2.
        control.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        addRoleGroup.addWebBean(control);

        Control addRoleControl = new Control(context);
        addRoleControl.setName("addRoleControl");
        addRoleControl.setLabel("ACL_Add_Role");
        addRoleControl.setActionName(ACTION_SAVE_ROLE);
        // The "required" script check runs only in the browser, so the server still tests the
        // value below.
        addRoleControl.addJavaScriptChecker(roleNameInput, "required");
        addRoleGroup.addWebBean(addRoleControl);

        form.initialize(context, null);
        if (ACTION_SAVE_ROLE.equals(action)) {
            // The field is read by the bean's generated id, not by its name "inputRoleName".
            String newRoleName = request.getParameter(roleNameInput.getId());
            if (newRoleName == null || newRoleName.length() <= 0) {
                throw new WebException("Role name can not be null!");
            }
            PolicyManagement pm = (PolicyManagement) dm.getCurrentServer().getApi(PolicyManagement.class);
            // The role is registered through addPermissionToRole with a null permission; no
            // separate create call is made here.
            pm.addPermissionToRole(newRoleName, null);

            // After a save, control goes back one task level instead of showing this form again.
            context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
        }
    }
}
