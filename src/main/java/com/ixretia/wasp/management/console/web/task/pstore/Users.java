/*
 * Builds the user store page: a search field and button, a 20-per-page sorted list of user IDs
 * with row controls for details, permissions, roles, ACL overview and delete, and an add-user
 * link. A delete action runs first, so the list is loaded without the removed user; if the delete
 * fails, only an error is shown. The search filter is kept in the task's local session. A search
 * action replaces it from the input field or clears it when the field is empty, and every other
 * request reuses the stored value. Static helpers open the password store, build the left menu,
 * and pass an error text to and from a calling task.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.data.UserListData;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.preferences.Security;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.Context;
import com.ixretia.web.Session;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserIterator;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserStoreProxy;

/**
 * List of users.
 */
public class Users extends SecureDomainConsoleTask {

    protected static Category cat = Category.getCategory(Users.class.getName());

    public static String ID = "pstore.Users";

    public static final String ACTION_DELETEUSER = "ActionUsersDeleteUser";

    public static final String ACTION_DETAILUSER = "ActionUsersDetailUser";

    public static final String ACTION_PASSWORDUSER = "ActionUsersPasswordUser";

    private static String ACTION_SEARCH = "ACTION_SEARCH";

    public static final String PARAM_USERID = "userID";

    public static final String PARAM_ERRORTEXT = "errorText";

    public static final String USERS_SEARCH_FILTER = "USERS_SEARCH_FILTER";


    public void processPage() throws WebException {
        String action = request.getParameter("action");

        addPStoreMenu(context, container.getLeftGroup());

        PStoreService sservice = (PStoreService) dm.getCurrentServer().getApi(PStoreService.class);

        UserStoreProxy userStore = new UserStoreProxy(sservice);

         // The ID comes from the delete control of the row that was clicked, which binds
         // PARAM_USERID to that row.
         if (ACTION_DELETEUSER.equals(action)) {
            try {
                userStore.deleteUser(request.getParameter(PARAM_USERID));
            } catch (Exception e) {

                ErrorBean errorBean = new ErrorBean(context);

                errorBean.setException(e);

                errorBean.setErrorMessage("ERR_User_CannotDelete");

                container.getMainGroup().addWebBean(errorBean);

                form.initialize(context, null);

                return;

            }
        }

        // The form is built after the delete, so it lists the store as it stands afterwards.
        Group mainGroup = container.getMainGroup();

        Input userName = new Input(context);

        userName.setName("userName");
        userName.setCaption("Username");
        userName.setPropertyName("searchFilter");
        mainGroup.addWebBean(userName);

        Control searchControl = new Control(context);

        searchControl.setName("searchButton");
        searchControl.setLabel("Search");
        searchControl.setActionName(ACTION_SEARCH);
        mainGroup.addWebBean(searchControl);

        SortedGroupList userGroupList = new SortedGroupList(context);

        userGroupList.setPageSize(20);
        userGroupList.setMultipage(true);
        userGroupList.setName("userGroupList");
        userGroupList.setCaption("ITM_Users");
        userGroupList.setPropertyName("users");
        // Each row's data item is a plain user ID string from the users array, and "." is used for
        // that row value in sorting, display and control parameters.
        userGroupList.setDefaultSortingField(".");
        mainGroup.addWebBean(userGroupList);

        WebBeanValue value = new WebBeanValue(context);

        value.setName("userNameTitle");
        value.setCaption("ITM_UserID");
        value.setPropertyName(".");
        userGroupList.addPaternWebBean(value);

        Control control = new Control(context);

        control.setName("detailUser");
        control.setLabel("ITM_Properties");
        control.setActionName(ACTION_DETAILUSER);
        control.setTargetTaskId(UserDetail.ID);
        control.addPropertyParameter(PARAM_USERID, ".");
        userGroupList.addPaternWebBean(control);

        control = new Control(context);

        control.setName("userAcl");
        control.setLabel("ACL_Permissions");
        control.setTargetTaskId(UserAcl.ID);
        control.addPropertyParameter("USER_NAME", ".");
        // The permissions, roles and ACL overview controls are disabled whenever the current
        // server is not secure.
        control.setDisabled(! dm.getCurrentServer().isSecure());
        userGroupList.addPaternWebBean(control);

        control = new Control(context);

        control.setName("userRoles");
        control.setLabel("Roles");
        control.setTargetTaskId(UserRoles.ID);
        control.addPropertyParameter(UserRoles.USER_NAME, ".");
        control.setDisabled(! dm.getCurrentServer().isSecure());
        userGroupList.addPaternWebBean(control);

        control = new Control(context);

        control.setName("userAclOverview");
        control.setLabel("ITM_ACL_overview");
        // This target is given as a literal task ID rather than a class constant.
        control.setTargetTaskId("pstore.UserOverviewAcl");
        control.addPropertyParameter("USER_NAME", ".");
        control.setDisabled(! dm.getCurrentServer().isSecure());
        userGroupList.addPaternWebBean(control);

        control = new Control(context);

        control.setName("deleteUser");
        control.setLabel("ITM_Delete");
        control.setActionName(ACTION_DELETEUSER);
        control.addPropertyParameter(PARAM_USERID, ".");
        // The browser asks for confirmation before the delete action is sent.
        control.addJavaScriptChecker(null, "confirmAction", "Delete user?");
        userGroupList.addPaternWebBean(control);

        control = new Control(context);

        control.setName("addUser");
        control.setLabel("ITM_UserAdd");
        control.setTargetTaskId(AddUser.ID);
        mainGroup.addWebBean(control);

        // Any action other than search reuses the stored filter. Paging, sorting and returning to
        // this page therefore keep the current search.
        String searchFilter = (String) localSession.getValue(USERS_SEARCH_FILTER);

        if (ACTION_SEARCH.equals(action)) {

            form.initialize(context, null);

            // The typed value is read under the input's generated id, not under its name
            // "userName".
            searchFilter = request.getParameter(userName.getId());

            // For example, submitting an empty field removes the stored filter, so this load and
            // later ones list all users.
            if (searchFilter != null && searchFilter.length() > 0) {
                localSession.putValue(USERS_SEARCH_FILTER, searchFilter);
            } else {
                localSession.removeValue(USERS_SEARCH_FILTER);
            }

        }

        UserListData data = new UserListData();

        UserIterator userIterator = null;

        try {

            if (searchFilter != null && searchFilter.length() > 0) {

                Map map = new HashMap();

                // The store receives the filter as a map entry under the key FILTER_STRING.
                map.put("FILTER_STRING", searchFilter);

                userIterator = userStore.getUsers(map);

            } else {
                userIterator = userStore.getUsers();
            }

        } catch (Exception e) {

            ErrorBean errorBean = new ErrorBean(context);

            errorBean.setException(e);

            container.getMainGroup().addWebBean(errorBean);

            form.initialize(context, null);

            return;
        }

        ArrayList uids = new ArrayList();

        // Only the ID of each returned user is kept. The array passed to setUsers holds plain
        // strings.
        while (userIterator.hasNext()) {
            uids.add(userIterator.next().getUserId());
        }

        String[] userNames = (String[]) uids.toArray(new String[0]);

        data.setUsers(userNames);
        // The input is bound to the searchFilter property, so the field shows the filter that is
        // in use.
        data.searchFilter = searchFilter;

        form.initialize(context, data);

        // pressing enter in the user name field triggers the search
        String enterJS = Control.createActionScript(searchControl.getActionId(), searchControl.getParameters(), searchControl.getTargetTaskId(), searchControl.getTargetDepth(), searchControl.getTargetURL(), searchControl.getContext());

        // Pressing enter in the user name field runs the same script as the search button, built
        // from that control's action, parameters and target.
        userName.addEvent("onenter", enterJS);

    }


    /**
     * Returns true only if PStore.getInstance accepts the password without throwing. The returned
     * instance is not kept here.
     */
    public static boolean setPStorePassword(String password) {
        try {
            PStore.getInstance(password);
        } catch (Exception x) {
            return false;
        }
        return true;
    }

    /**
     * Any exception while building the left menu is ignored, so the page still renders without it.
     */
    public static void addPStoreMenu(Context context, Group leftGroup) {
        try {
            Security.initializeLeftMenu(context, leftGroup);
        } catch (Exception x) {
        }
    }


    /**
     * Returns from the current task with depth argument 0, passing the text under PARAM_ERRORTEXT.
     * That is the key the session-based displayError reads.
     */
    public static void callError(String errorText, Context context) throws WebException {

        HashMap params = new HashMap(1);
        params.put(PARAM_ERRORTEXT, errorText);
        context.getTaskDispatcher().returnFromTask(0, context, context.getPage(), params);

    }

    public static boolean displayError(Context context, Group group, Session session) {
        return displayError((String) session.getValue(PARAM_ERRORTEXT), context, group, session);
    }


    /**
     * Returns false for null or empty text. Otherwise it adds an error bean and removes the key
     * from the session, so the same message is not shown again.
     */
    public static boolean displayError(String errorText, Context context, Group group, Session session) {

        if (errorText == null || errorText.length() == 0) {
            return false;
        }

        ErrorBean errorBean = new ErrorBean(context);

        errorBean.setErrorMessage(errorText);
        group.addWebBean(errorBean);
        session.removeValue(PARAM_ERRORTEXT);

        return true;
    }


}
