/*
 * Renders a page that shows which of nine fixed console permissions one user or one role holds,
 * and grants or revokes one of them when the request carries an add or remove action. processPage
 * takes the user and role names from the request or the local session and gets the policy
 * management API. It applies any pending change, then reads the permission collection back, so the
 * page shows the state after the change. PERMISSIONS, PERMISSION_NAMES, PERMISSION_CAPTIONS and
 * TRUE_PERMISSIONS are matched by index, so the four arrays must keep the same order and length.
 * Each permission row gets either a toggle control carrying the opposite action or a disabled
 * marker when the permission is only implied.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.preferences.Security;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.wasp.admin.PolicyManagement;

/**
 * Grant and revoke permission for given user name
 */
public class UserAcl extends SecureDomainConsoleTask {
    /**
     * log category
     */
    protected static Category cat = Category.getCategory((UserAcl.userAclClass == null ? (UserAcl.userAclClass = classForName("com.ixretia.wasp.management.console.web.task.pstore.UserAcl")) : UserAcl.userAclClass).getName());
    /**
     * task ID
     */
    public static String ID = "pstore.UserAcl";
    /**
     * request paramater with user name (String)
     */
    final static public String USER_NAME = "USER_NAME";
    /**
     * request param with action name (String)
     */
    final static public String ACTION_ADD = "ACTION_ADD";

    /**
     * Compared against the "action" parameter; the row controls use this action name for a
     * permission that is currently granted.
     */
    final static public String ACTION_REMOVE = "ACTION_REMOVE";
    /**
     * request param with permission name (String)
     */
    final static public String PERMISSION_NAME = "PERMISSION_NAME";

    /**
     * permission we have to verify
     */
    private static final Permission[] PERMISSIONS = new Permission[]{new WASPDeployPermission(), new WASPGetPermission("*"), new WSConfigPermission("*", 1), new WSConfigPermission("*", 3), new WSStatePermission("*", 31), new WSMonitoringPermission("*", 15), new WSBManagePermission("*", 3), new ACLPermission("all", 3), new PStorePermission("all", 3)
    };

    /**
     * Request-facing names for the permissions: entry i names PERMISSIONS[i], and a name comes
     * back as the PERMISSION_NAME parameter to pick the permission to grant or revoke.
     */
    private static final String[] PERMISSION_NAMES = new String[]{"deploy", "getPackage", "getService", "manageServiceProperties", "serviceStateManagement", "monitorEndpoint", "manageEndpoint", "acl", "pstore"
    };

    /**
     * maps names of permission to permission objects
     */
    public final static Map names2permissions = new HashMap();

    static {
        // Pairs names and permission objects by position, so both arrays need the same length; for
        // example "acl" at index 7 maps to the ACLPermission at index 7.
        for (int i = 0; i < PERMISSION_NAMES.length; i++) {
            names2permissions.put(PERMISSION_NAMES[i], PERMISSIONS[i]);
        }
    }


    /**
     * Display texts, index-aligned with PERMISSION_NAMES, shown as the name in each permission
     * row.
     */
    private static final String[] PERMISSION_CAPTIONS;

    static {
        PERMISSION_CAPTIONS = new String[]{"Deploy", "Get Packages", "Get Services Instance Info", "Manage Service Instances Properties", "Service Instances State Management", "Monitor Service Enpoints", "Manage Service Enpoints", "Manage ACLs", "Manage PStore"};
    }

    /**
     * Flags, index-aligned with PERMISSIONS, marking which permissions the loaded collection
     * implies; they choose the label and action of each row's control.
     */
    private boolean[] TRUE_PERMISSIONS = new boolean[]{false, false, false, false, false, false, false, false, false};

    /**
     * request param with role name (String)
     */
    public static String ROLE_NAME = "ROLE_NAME";

    /**
     * Works in a fixed order: resolve names, fetch the API, apply the action, reload permissions,
     * render. A failure in any of the three remote steps is logged, an error bean is added, the
     * form is initialized without data and the method returns.
     */
    public void processPage() throws WebException {
        Security.initializeLeftMenu(context, container.getLeftGroup());
        String userName = request.getParameter("USER_NAME");
        // The request value wins, otherwise the name stored on an earlier call is reused; the
        // result, even null, is stored again so later actions on this page keep the same subject.
        if (userName == null) userName = (String) localSession.getValue("USER_NAME");
        localSession.putValue("USER_NAME", userName);
        String roleName = request.getParameter(ROLE_NAME);
        if (roleName == null) roleName = (String) localSession.getValue(ROLE_NAME);
        localSession.putValue(ROLE_NAME, roleName);

        PolicyManagement policyManagement;
        try {
            Server server = dm.getCurrentServer();
            // The second argument passes whether the current server is secure; the Class object is
            // cached in a static field after the first lookup.
            policyManagement = (PolicyManagement) server.getApi(policyManagementClass == null ? (policyManagementClass = classForName("org.ixretia.wasp.admin.PolicyManagement")) : policyManagementClass, dm.getCurrentServer().isSecure());
        } catch (Exception e) {
            cat.error("Unable to get secure service", e);
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }
        // Null on a plain page load, in which case neither branch runs and nothing is changed.
        String action = context.getParams().getParameter("action");
        try {
            // A user and a role can both be set, for example one from the request and one from the
            // session; the same permission is then applied to both.
            if (ACTION_ADD.equals(action)) {
                String permission = request.getParameter(PERMISSION_NAME);
                if (userName != null)
                    policyManagement.addPermission(null, new WASPPrincipal(userName), (Permission) names2permissions.get(permission));
                if (roleName != null)
                    policyManagement.addPermissionToRole(roleName, (Permission) names2permissions.get(permission));
            } else if (ACTION_REMOVE.equals(action)) {
                String permission = request.getParameter(PERMISSION_NAME);
                if (userName != null)
                    policyManagement.removePermission(null, new WASPPrincipal(userName), (Permission) names2permissions.get(permission));
                if (roleName != null)
                    policyManagement.removePermissionFromRole(roleName, (Permission) names2permissions.get(permission));
            }
        } catch (Exception e) {
            cat.error("Unable to grant/revoke permission", e);
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        PermissionCollection permissionCollection = null;
        try {
            // If both names are present, the role's collection replaces the user's, so the role's
            // permissions are the ones displayed.
            if (userName != null)
                permissionCollection = policyManagement.getPrincipalPermissions(null, new WASPPrincipal(userName));
            if (roleName != null)
                permissionCollection = policyManagement.getRolePermissions(roleName);
        } catch (Exception e) {
            cat.error("Unable to get permisssions:", e);
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }


        Group main = container.getMainGroup();
        WebBeanValue webBeanValue;
        // The user name takes precedence for the heading; with neither name there is no subject to
        // show, so a WebException is thrown.
        if (userName != null) {
            webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("User Name");
            webBeanValue.setName("name");
            webBeanValue.setValue(userName);
            main.addWebBean(webBeanValue);
        } else if (roleName != null) {
            webBeanValue = new WebBeanValue(context);
            webBeanValue.setCaption("Role Name");
            webBeanValue.setName("role");
            webBeanValue.setValue(roleName);
            main.addWebBean(webBeanValue);
        } else {
            throw new WebException("Illegal page call!");
        }

        if (permissionCollection != null) {
            for (int i = 0; i < PERMISSIONS.length; i++) {
                // Uses implies rather than equals, so a permission held through a broader grant
                // also counts as held.
                if (permissionCollection.implies(PERMISSIONS[i])) TRUE_PERMISSIONS[i] = true;
            }
        }


        Group permGroup = new Group(context);
        permGroup.setName("permissionGroup");
        permGroup.setCaption("Permissions");
        main.addWebBean(permGroup);


        for (int i = 0; i < PERMISSION_NAMES.length; i++) {
            Group permissionGroup = new Group(context);
            permissionGroup.setName("permission");
            permGroup.addWebBean(permissionGroup);

            WebBeanValue value = new WebBeanValue(context);
            value.setName("permissionName");
            value.setValue(PERMISSION_CAPTIONS[i]);
            permissionGroup.addWebBean(value);


            //here we have to found out is permission explicitly set or not
            boolean hasPermisstion = false;
            // An exact equals match separates a permission granted as such from one only implied
            // by another entry.
            Enumeration permEnum = permissionCollection.elements();
            while (permEnum.hasMoreElements()) {
                Permission perm = (Permission) permEnum.nextElement();
                if (PERMISSIONS[i].equals(perm)) {
                    hasPermisstion = true;
                    break;
                }
            }
            // Three cases: implied but not granted exactly gives a disabled "ACL_implied" control;
            // granted exactly gives "ACL_granted" with ACTION_REMOVE; not held gives "ACL_revoked"
            // with ACTION_ADD.
            if (!hasPermisstion && TRUE_PERMISSIONS[i]) {
                Control control = new Control(context);
                control.setName(PERMISSION_NAMES[i]);
                control.setLabel("ACL_implied");
                control.setDisabled(true);
                permissionGroup.addWebBean(control);
            } else {
                Control control = new Control(context);
                control.setName(PERMISSION_NAMES[i]);
                // Only the user name and permission name travel with the control; a role name is
                // picked up from the local session on the next call.
                control.addParameter("USER_NAME", userName);
                control.addParameter("PERMISSION_NAME", PERMISSION_NAMES[i]);
                if (!TRUE_PERMISSIONS[i]) {
                    control.setLabel("ACL_revoked");
                    control.setActionName("ACTION_ADD");
                } else {
                    control.setLabel("ACL_granted");
                    control.setActionName("ACTION_REMOVE");
                }
                permissionGroup.addWebBean(control);
            }
        }

        Control back = new Control(context);
        // Targets one level above the current session stack depth.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        back.setLabel("GL_Back");
        main.addWebBean(back);

        Control permissionOverviewControl = new Control(context);
        permissionOverviewControl.setName("permissionOverviewControl");
        if (roleName != null)
            permissionOverviewControl.addParameter("ROLE_NAME", roleName);
        if (userName != null)
            permissionOverviewControl.addParameter("USER_NAME", userName);
        permissionOverviewControl.setLabel("ITM_ACL_overview");
        permissionOverviewControl.setTargetTaskId("pstore.UserOverviewAcl");
        main.addWebBean(permissionOverviewControl);


        form.initialize(context, null);
    }

    static Class userAclClass;
    static Class policyManagementClass;

    /**
     * Loads a class by name for the cached static Class fields, turning the checked
     * ClassNotFoundException into NoClassDefFoundError so it can be used in static initializers.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
