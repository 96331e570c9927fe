/*
 * Adds or edits one Java permission granted to a role, a user, or both, through PolicyManagement.
 * Role, user and the permission being edited are taken from the request or, when absent, from the
 * local session, so they survive reposts of the form. Before parsing, a copy of the permission is
 * taken as the old value; saving adds the parsed permission and removes the old one only if the
 * add returns true, and removing deletes the old one. The type comes either from a fixed list or,
 * when the first placeholder entry is selected, from a custom text field, and save and remove both
 * require exactly one of the two.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.data.PermissionData;
import com.ixretia.wasp.management.console.web.data.WrappedPermission;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.preferences.Security;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBeanValue;

import java.security.Permission;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.wasp.admin.PolicyManagement;

/**
 * EditPermission Task
 */
public class EditPermission extends SecureDomainConsoleTask {

    /**
     * Logging category.
     */
    protected static Category cat = Category.getCategory(EditPermission.class.getName());

    /**
     * constant of the ACTION_SAVE fired when Save button hitted.
     */
    public static final String ACTION_SAVE = "ACTION_SAVE";
    /**
     * Action of the remove control, which is added only when an existing permission is being
     * edited.
     */
    public static final String ACTION_REMOVE = "ACTION_REMOVE";

    /**
     * request parameters
     */
    public static final String ROLE_NAME = "ROLE_NAME";
    public static final String USER_NAME = "USER_NAME";
    public static final String PERMISSION_OBJECT = "PERMISSION_OBJECT";
    /**
     * Session key holding the permission as it was before the form was parsed, used as the value
     * to replace or delete.
     */
    public static final String OLD_WRAPPED_PERMISSION = "OLD_WRAPPED_PERMISSION";

    public static String ID = "pstore.EditPermission";


    /**
     * Serves as both labels and values of the type select; entry 0 is a placeholder meaning "use
     * the custom field", and the validation below compares against permissionTypes[0].
     */
    public static final String[] permissionTypes = {
        "custom permission",
        "java.security.AllPermission",
        "org.ixretia.security.perm.ACLPermission",
        "org.ixretia.security.perm.AllWSManagePermission",
        "org.ixretia.security.perm.DelegatePackagePermission",
        "org.ixretia.security.perm.DelegatePermission",
        "org.ixretia.security.perm.DelegateServiceEndpointPermission",
        "org.ixretia.security.perm.DelegateServiceInstancePermission",
        "org.ixretia.security.perm.PStorePermission",
        "org.ixretia.security.perm.WASPDeployPermission",
        "org.ixretia.security.perm.WASPGetPermission",
        "org.ixretia.security.perm.WASPPermissions",
        "org.ixretia.security.perm.WASPRole",
        "org.ixretia.security.perm.WASPUndeployPermission",
        "org.ixretia.security.perm.WSBManagePermission",
        "org.ixretia.security.perm.WSConfigPermission",
        "org.ixretia.security.perm.WSInvokePermission",
        "org.ixretia.security.perm.WSManageACLPermission",
        "org.ixretia.security.perm.WSManagePermission",
        "org.ixretia.security.perm.WSMonitoringPermission",
        "org.ixretia.security.perm.WSSecurityMechsPermission",
        "org.ixretia.security.perm.WSStatePermission"
    };


    /**
     * Processes the page of the task.
     *
     * @throws WebException thrown when processing page fail for some reason.
     */
    public void processPage() throws WebException {

        Security.initializeLeftMenu(context, container.getLeftGroup());
        PolicyManagement policyManagement = (PolicyManagement) dm.getCurrentServer().getApi(PolicyManagement.class);


        String action = request.getParameter("action");

        // Role and user follow the same request-or-session pattern; either, both or neither may be
        // set, and each non-null one gets its own grant or removal below.
        String roleName = request.getParameter(ROLE_NAME);
        if (roleName == null) {
            roleName = (String) localSession.getValue(ROLE_NAME);
        } else {
            localSession.putValue(ROLE_NAME, roleName);

        }

        String userName = request.getParameter(USER_NAME);
        if (userName == null) {
            userName = (String) localSession.getValue(USER_NAME);
        } else {
            localSession.putValue(USER_NAME, userName);
        }


        // The permission object posted by the calling page is kept under a separate "_REQ" key, so
        // later reposts of this form that lack it still find it.
        Permission perm = (Permission) request.getParameterAsObject(PERMISSION_OBJECT);
        if (perm != null) {
            localSession.putValue(PERMISSION_OBJECT + "_REQ", perm);
        } else {
            perm = (Permission) localSession.getValue(PERMISSION_OBJECT + "_REQ");
        }


        WrappedPermission tempWrappedPermission = null;
        if (perm != null) {
            tempWrappedPermission = new WrappedPermission(perm);
        }

        PermissionData wrappedPermission = null;
        if (tempWrappedPermission != null) {
            // PermissionData is the form bean; its type, name, actions and newType properties are
            // bound to the inputs below.
            wrappedPermission = new PermissionData(tempWrappedPermission);
        }


        /* OLD_WRAPPED_PERMISSION section begin*/
        WrappedPermission oldWrappedPermission = null;
        try {
            if (wrappedPermission != null) {
                // The old copy is built from type, name and actions before form.parse, so it keeps
                // the values from before the user's edits; if building fails the error is logged
                // and old stays null, which makes the page behave as an add.
                oldWrappedPermission = new WrappedPermission(wrappedPermission.getType(), wrappedPermission.getName(), wrappedPermission.getActions());
            }
        } catch (Exception e) {
            cat.error(e.getMessage(), e);
        }

		localSession.putValue(OLD_WRAPPED_PERMISSION, oldWrappedPermission);
		oldWrappedPermission = (WrappedPermission) localSession.getValue(OLD_WRAPPED_PERMISSION);
		/* OLD_WRAPPED_PERMISSION section end */

        if (wrappedPermission == null) {
            // Without a permission from the request, the form data kept in the session is reused,
            // and failing that a new empty PermissionData starts an add.
            wrappedPermission = (PermissionData) localSession.getValue(PERMISSION_OBJECT);
        } else {
            localSession.putValue(PERMISSION_OBJECT, wrappedPermission);
        }

        if (wrappedPermission == null) {
            wrappedPermission = new PermissionData();
        }

        Group main = container.getMainGroup();

        // Whether an old permission exists decides the edit or add description group here and
        // whether the remove control is offered further down.
        if (oldWrappedPermission != null) {
            Group editDescGroup = new Group(context);
            editDescGroup.setName("editDescGroup");
            main.addWebBean(editDescGroup);
        } else {
            Group addDescGroup = new Group(context);
            addDescGroup.setName("addDescGroup");
            main.addWebBean(addDescGroup);
        }


        if (roleName != null) {
            WebBeanValue roleNameBean = new WebBeanValue(context);
            roleNameBean.setName("roleName");
            roleNameBean.setCaption("ACL_Role");
            roleNameBean.setValue(roleName);
            main.addWebBean(roleNameBean);
        }


        if (userName != null) {
            WebBeanValue userNameVal = new WebBeanValue(context);
            userNameVal.setName("roleName");
            userNameVal.setCaption("User Name");
            userNameVal.setValue(userName);
            main.addWebBean(userNameVal);
        }

        Group editPermissionGroup = new Group(context);
        editPermissionGroup.setName("editPermissionGroup");
        editPermissionGroup.setCaption("ACL_Edit_Permission_Group");
        main.addWebBean(editPermissionGroup);


        SelectOne permissionList = new SelectOne(context);
        permissionList.setName("permissionList");
        permissionList.setLabels(permissionTypes);
        permissionList.setValues(permissionTypes);
        permissionList.setPropertyName("type");
        permissionList.setCaption("ACL_PermissionType");
        editPermissionGroup.addWebBean(permissionList);

        int i;
        // Leaves i equal to permissionTypes.length when the current type is not one of the listed
        // values.
        for (i = 0; i < permissionTypes.length; i++) {
            String permissionType = permissionTypes[i];
            if (permissionType.equals(wrappedPermission.getType())) {
                break;
            }
        }

        // An unlisted type is moved into the custom field and the select defaults to the
        // placeholder, e.g. type "a.b.CustomPermission" shows "custom permission" in the list and
        // that class name in the custom input.
        if (i >= permissionTypes.length) {//not in list
            wrappedPermission.newType = wrappedPermission.getType();

            permissionList.setDefaultValue(permissionTypes[0]);
        }

        Input permissionInput = new Input(context);
        permissionInput.setName("permisiionInput");
        permissionInput.setCaption("ACL_CustomPermissionType");
        permissionInput.setPropertyName("newType");
        editPermissionGroup.addWebBean(permissionInput);

        Input objectIdInput = new Input(context);
        objectIdInput.setName("objectIdInput");
        objectIdInput.setCaption("ACL_ObjectID");
        objectIdInput.setPropertyName("name");
        editPermissionGroup.addWebBean(objectIdInput);

        Input actions = new Input(context);
        actions.setName("actionsInput");
        actions.setPropertyName("actions");
        actions.setCaption("ACL_Actions");
        editPermissionGroup.addWebBean(actions);

        Control control = new Control(context);
        control.setLabel("GL_Back");
        // Back targets one level above the current session stack depth.
        control.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        control.setName("back");
        main.addWebBean(control);


        Control savePermission = new Control(context);
        savePermission.setName("savePermission");
        savePermission.setLabel("GL_Save");
        savePermission.setActionName(ACTION_SAVE);
        main.addWebBean(savePermission);


        if (oldWrappedPermission != null) {
            Control removePermission = new Control(context);
            removePermission.setName("removePermission");
            removePermission.setLabel("ACL_Remove_Permission");
            removePermission.setActionName(ACTION_REMOVE);
            main.addWebBean(removePermission);
        }


        // The bean is bound before parse so that form.parse writes the posted values into
        // wrappedPermission; the error paths bind it again to redisplay those values.
        form.initialize(context, wrappedPermission);

        try {
            form.parse(context);
            // a browser posts the custom type field also when left empty
            if ("".equals(wrappedPermission.newType)) wrappedPermission.newType = null;

            // Checks for both save and remove: placeholder with no custom type fails, a listed
            // type plus a custom type fails, and placeholder plus custom type copies the custom
            // value into the type; a listed type with no custom value passes unchanged.
            if (ACTION_SAVE.equals(action) || ACTION_REMOVE.equals(action)) {
                if (wrappedPermission.newType == null && permissionTypes[0].equals(wrappedPermission.getType())) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setErrorMessage("Permission type can't be null.");
                    errorBean.setDisableBackButton(true);
                    container.getMainGroup().addWebBean(errorBean);
                    form.initialize(context, wrappedPermission);
                    return;
                } else if (wrappedPermission.newType != null && !permissionTypes[0].equals(wrappedPermission.getType())) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setErrorMessage("Set only one permission type.");
                    errorBean.setDisableBackButton(true);
                    container.getMainGroup().addWebBean(errorBean);
                    form.initialize(context, wrappedPermission);
                    return;
                } else if (wrappedPermission.newType != null && permissionTypes[0].equals(wrappedPermission.getType())) {
                    wrappedPermission.setType(wrappedPermission.newType);
                }
            }

            if (ACTION_SAVE.equals(action)) {

                // fails early if the permission cannot be built
                wrappedPermission.toPermission();
                if (roleName != null) {
                    // The old permission is removed only when the add returns true; when it
                    // returns false the old grant stays in place.
                    if (policyManagement.addPermissionToRole(roleName, wrappedPermission.toPermission())) {
                        if (oldWrappedPermission != null) {
                            policyManagement.removePermissionFromRole(roleName, oldWrappedPermission.toPermission());
                        }
                    }
                }

                if (userName != null) {
                    if (policyManagement.addPermission(null, new WASPPrincipal(userName), wrappedPermission.toPermission())) {
                        if (oldWrappedPermission != null) {
                            policyManagement.removePermission(null, new WASPPrincipal(userName), oldWrappedPermission.toPermission());
                        }
                    }
                }
                // The task returns after a save whatever the add calls returned.
                context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);

            }


            // Removal uses the old copy rather than the parsed values, so edits made in the form
            // before pressing remove do not change what is removed; with no old permission nothing
            // is removed.
            if (ACTION_REMOVE.equals(action)) {

                if (roleName != null) {
                    if (oldWrappedPermission != null) {
                        policyManagement.removePermissionFromRole(roleName, oldWrappedPermission.toPermission());
                    }
                }

                if (userName != null) {
                    if (oldWrappedPermission != null) {
                        policyManagement.removePermission(null, new WASPPrincipal(userName), oldWrappedPermission.toPermission());
                    }
                }
                context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
            }

        } catch (Exception e) {
            // Any exception from parsing, building the permission or the policy calls is shown
            // with the back button disabled and the form redisplayed; changes already made before
            // the exception, such as a role grant done before a failing user grant, are not
            // undone.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            errorBean.setDisableBackButton(true);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, wrappedPermission);
            return;
        }
    }


}
