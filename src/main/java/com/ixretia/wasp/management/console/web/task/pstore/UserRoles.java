/*
 * Builds the page that lists every role name known to the policy management API for one user,
 * marks the roles that user holds, and grants or revokes one role when the request carries an add
 * or remove action. The user name comes from the request or, failing that, from the task's local
 * session, and is saved back there. The grant or revoke step runs before the list is built, so the
 * list already shows the change. If that step fails, only an error bean is shown.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.preferences.Security;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.ConditionalWebBean;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Iterator;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.wasp.admin.PolicyManagement;

public class UserRoles extends SecureDomainConsoleTask {
    public static final String ID = "pstore.UserRoles";

    public static final String USER_NAME = "USER_NAME";

    public static final String ROLE_NAME = "ROLE_NAME";

    public static final String ACTION_ADD = "ACTION_ADD";

    public static final String PERMISSION_NAME = "PERMISSION_NAME";

    public static final String ACTION_REMOVE = "ACTION_REMOVE";

    public static final String ROLE_PARAM = "ROLE_PARAM";

    protected static Category cat = Category.getCategory(UserRoles.class.getName());

    /**
     * Row bean for the roles list. The pattern beans read its roleName and granted properties by
     * name, so these getters must keep their names.
     */
    public class RoleEntry {
        String roleName;

        boolean granted;

        public RoleEntry(String roleName, boolean granted) {
            this.roleName = roleName;
            this.granted = granted;
        }

        public String getRoleName() {
            return roleName;
        }

        public void setRoleName(String roleName) {
            this.roleName = roleName;
        }

        public boolean isGranted() {
            return granted;
        }

        public void setGranted(boolean granted) {
            this.granted = granted;
        }
    }

    public void processPage() throws WebException {

        Security.initializeLeftMenu(context, container.getLeftGroup());

        String userName = request.getParameter(USER_NAME);

        if (userName == null) {
            userName = (String) localSession.getValue(USER_NAME);
        }

        // Saving the name lets later requests that carry only an action and a role, such as clicks
        // on the row buttons, still find the user.
        localSession.putValue(USER_NAME, userName);

        String actionRole = request.getParameter(ROLE_PARAM);

        PolicyManagement policyManagement = null;

        // The API is requested with the current server's secure flag.
        policyManagement = (PolicyManagement) dm.getCurrentServer().getApi(PolicyManagement.class, dm.getCurrentServer().isSecure());

        String action = context.getParams().getParameter("action");

        try {

            // Both actions need a role parameter and a user name. If either is missing, the action
            // is skipped without any message.
            if (ACTION_ADD.equals(action) && actionRole != null && userName != null) {
                policyManagement.addPermission(null, new WASPPrincipal(userName), new WASPRole(actionRole));
            }

            if (ACTION_REMOVE.equals(action) && actionRole != null && userName != null) {
                policyManagement.removePermission(null, new WASPPrincipal(userName), new WASPRole(actionRole));
            }

        } catch (Exception e) {

            cat.error("Unable to grant/revoke role: ", e);

            ErrorBean errorBean = new ErrorBean(context);

            errorBean.setException(e);

            container.getMainGroup().addWebBean(errorBean);

            // Initializing with null data still renders the page, showing the error but no role
            // list.
            form.initialize(context, null);

            return;

        }

        PermissionCollection permissionCollection = null;

        // With no name from the request or the session, no list can be built, so the call fails.
        if (userName == null) {
            throw new WebException("Illegal page call!");
        }

        permissionCollection = policyManagement.getPrincipalPermissions(null, new WASPPrincipal(userName));

        Group main = container.getMainGroup();

        Iterator roleNameList = policyManagement.getRoleNames();

        ArrayList roleEntries = new ArrayList();

        while (roleNameList.hasNext()) {

            String name = (String) roleNameList.next();

            boolean granted = false;

            // Uses implies rather than a membership test. If the collection is null, every role
            // shows as not granted.
            if (permissionCollection != null) {
                granted = permissionCollection.implies(new WASPRole(name));
            }

            roleEntries.add(new RoleEntry(name, granted));
        }

        if (userName != null) {

            WebBeanValue nameBean = new WebBeanValue(context);

            nameBean.setCaption("User Name");
            nameBean.setName("name");
            nameBean.setValue(userName);
            main.addWebBean(nameBean);

            SortedGroupList usersList = new SortedGroupList(context);

            usersList.setName("usersGroupList");
            usersList.setCaption("Users");
            usersList.setDefaultSortingField("roleName");
            main.addWebBean(usersList);

            WebBeanValue roleNameVal = new WebBeanValue(context);

            roleNameVal.setPropertyName("roleName");
            roleNameVal.setCaption("ACL_Role");

            usersList.addPaternWebBean(roleNameVal);

            Control addPerm = new Control(context);

            addPerm.setName("addPerm");
            addPerm.setCaption("Grant");
            addPerm.setLabel("ACL_grant");
            addPerm.setActionName(ACTION_ADD);
            // Each row's button sends its own roleName back as ROLE_PARAM, which processPage reads
            // as actionRole.
            addPerm.addPropertyParameter(ROLE_PARAM, "roleName");

            Control removePerm = new Control(context);

            removePerm.setName("removePerm");
            removePerm.setCaption("Revoke");
            removePerm.setLabel("ACL_revoke");
            removePerm.setActionName(ACTION_REMOVE);
            removePerm.addPropertyParameter(ROLE_PARAM, "roleName");

            // shows "Revoke" for granted roles and "Grant" for the others
            ConditionalWebBean cond = new ConditionalWebBean(context);

            cond.setConditionProperty("granted");
            cond.setFalseWebBean(addPerm);
            cond.setTrueWebBean(removePerm);

            usersList.addPaternWebBean(cond);

            Control back = new Control(context);

            back.setLabel("GL_Back");
            // Targets one level up the session stack, which is the task that opened this page.
            back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
            main.addWebBean(back);

        } else {
            throw new WebException("Illegal page call!");
        }

        // The entries built above become the rows of the sorted list.
        form.initialize(context, roleEntries);

    }

}
