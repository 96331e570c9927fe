/*
 * Lists every permission held by a user or role, with type, name and actions columns, and lets the
 * user delete one or open EditPermission to change or add one. processPage takes the subject from
 * the request or the local session and removes the permission object sent back by a row's delete
 * control. It then loads the collection and hands its elements to the form as row data. Unlike
 * UserAcl, this page covers every permission in the collection rather than a fixed list, and its
 * remote calls are not wrapped in try blocks, so their exceptions propagate.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.preferences.Security;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeDescriptorConvert;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypePermisionAction;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypePermisionType;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.security.Permission;
import java.security.PermissionCollection;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.wasp.admin.PolicyManagement;

/**
 * Shows user's permission
 */
public class UserOverviewAcl extends SecureDomainConsoleTask {

    /**
     * Used both as request parameters and session keys; the values match UserAcl's parameter
     * names, so its overview control opens this page for the same subject.
     */
    public final static String USER_NAME = "USER_NAME";

    public final static String ROLE_NAME = "ROLE_NAME";

    /**
     * task ID
     */
    public static final String ID = "pstore.UserOverviewAcl";

    /**
     * task category
     */
    protected static Category cat = Category.getCategory((UserOverviewAcl.userOverviewAclClass == null ? (UserOverviewAcl.userOverviewAclClass = classForName("com.ixretia.wasp.management.console.web.task.pstore.UserOverviewAcl")) : UserOverviewAcl.userOverviewAclClass).getName());


    /**
     * action remove permision
     */
    private String ACTION_REMOVE_PERMISSION = "ACTION_REMOVE_PERMISSION";


    public void processPage() throws WebException {
        Security.initializeLeftMenu(context, container.getLeftGroup());
        String userName = request.getParameter(USER_NAME);
        if (userName == null) userName = (String) localSession.getValue(USER_NAME);
        localSession.putValue(USER_NAME, userName);
        String roleName = request.getParameter(ROLE_NAME);
        if (roleName == null) roleName = (String) localSession.getValue(ROLE_NAME);
        localSession.putValue(ROLE_NAME, roleName);

        PolicyManagement secureService = (PolicyManagement) dm.getCurrentServer().getApi(policyManagementClass == null ? (policyManagementClass = classForName("org.ixretia.wasp.admin.PolicyManagement")) : policyManagementClass);

        String action = request.getParameter("action");

        // The delete control below sends this object under the property path ".".
        Permission perm = (Permission) request.getParameterAsObject("PERMISSION_OBJECT");
        if (ACTION_REMOVE_PERMISSION.equals(action) && perm != null) {
            // If both a role and a user are set, the permission is removed from each.
            if (roleName != null) secureService.removePermissionFromRole(roleName, perm);
            if (userName != null)
                secureService.removePermission(null, new WASPPrincipal(userName), perm);
        }

        PermissionCollection perms = null;
        // Here the user takes precedence over the role, and with neither name the call is rejected
        // before anything is displayed.
        if (userName != null)
            perms = secureService.getPrincipalPermissions(null, new WASPPrincipal(userName));
        else if (roleName != null)
            perms = secureService.getRolePermissions(roleName);
        else
            throw new WebException("Illegal page call!");

        Group main = container.getMainGroup();
        WebBeanValue webBeanValue;
        if (userName != null) {
            webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("User Name");
            webBeanValue.setName("userName");
            webBeanValue.setValue(userName);
            main.addWebBean(webBeanValue);
        } else if (roleName != null) {
            webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("Role");
            webBeanValue.setName("role");
            webBeanValue.setValue(roleName);
            main.addWebBean(webBeanValue);
        }

        SortedGroupList permissionGroupList = new SortedGroupList(context);
        permissionGroupList.setName("permissionGroupList");
        permissionGroupList.setCaption("ACL_User_Permission_Overview");
        // Rows sort by permission class name by default, the same path the type column shows.
        permissionGroupList.setDefaultSortingField("class.name");
        main.addWebBean(permissionGroupList);

        WebBeanValue permissionType = new WebBeanValue(context);
        permissionType.setCaption("ACL_PermissionType");
        permissionType.setName("type");
        permissionType.setPropertyName("class.name");
        permissionType.setDataType(new TypePermisionType());
        permissionType.setValue(userName);
        permissionGroupList.addPaternWebBean(permissionType);

        WebBeanValue permissionName = new WebBeanValue(context);
        permissionName.setCaption("ACL_PermissionName");
        permissionName.setName("name");
        permissionName.setPropertyName("name");
        permissionName.setDataType(new TypeDescriptorConvert());
        permissionName.setValue(userName);
        permissionGroupList.addPaternWebBean(permissionName);

        WebBeanValue actions = new WebBeanValue(context);
        actions.setCaption("ACL_actions");
        actions.setName("actions");
        // The "." path gives the actions column's data type the row object itself rather than one
        // of its properties.
        actions.setPropertyName(".");
        actions.setDataType(new TypePermisionAction());
        actions.setValue(userName);
        permissionGroupList.addPaternWebBean(actions);

        Control editPermission = new Control(context);
        editPermission.setName("editPermissionControl");
        // Sends the row's permission object and the subject names to EditPermission so it edits
        // that entry.
        editPermission.addPropertyParameter("PERMISSION_OBJECT", ".");
        if (roleName != null)
            editPermission.addParameter(ROLE_NAME, roleName);
        if (userName != null)
            editPermission.addParameter(USER_NAME, userName);
        editPermission.setLabel("ITM_Edit");
        editPermission.setTargetTaskId(EditPermission.ID);
        permissionGroupList.addPaternWebBean(editPermission);

        Control removePermission = new Control(context);
        removePermission.setName("removePermissionControl");
        removePermission.setActionName(ACTION_REMOVE_PERMISSION);
        removePermission.addPropertyParameter("PERMISSION_OBJECT", ".");
        removePermission.setLabel("ITM_Delete");
        // Sends no subject names; the next call reads them from the local session stored at the
        // start.
        permissionGroupList.addPaternWebBean(removePermission);

        Control control = new Control(context);
        control.setLabel("GL_Back");
        control.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        control.setName("back");
        main.addWebBean(control);

        // Same target task as the edit control but without PERMISSION_OBJECT, so EditPermission
        // receives only the subject names.
        Control addPermission = new Control(context);
        addPermission.setName("addPermissionControl");
        if (roleName != null)
            addPermission.addParameter(ROLE_NAME, roleName);
        if (userName != null)
            addPermission.addParameter(USER_NAME, userName);
        addPermission.setLabel("ACL_Add_Custom_Permission");
        addPermission.setTargetTaskId(EditPermission.ID);
        main.addWebBean(addPermission);

        // Each element of the permission collection becomes one row of the sorted list.
        form.initialize(context, perms.elements());
    }

    static Class userOverviewAclClass;
    static Class policyManagementClass;

    /**
     * Loads a class by name for the cached static Class fields, turning ClassNotFoundException
     * into NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
