/*
 * Builds a console page that creates a user identity in the property store, with a required
 * user-ID input, an add control and a cancel control. processPage obtains the PStoreService, or
 * hands over to the PStorePassword task when no proxy can be built. It then builds and initializes
 * the form before it reads the action. On the add action with a non-empty ID it creates the user
 * by storing an empty property map through a UserStoreProxy. Success or cancel returns one level
 * up the session stack, and the add control's action script is attached to the input's enter
 * event.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;

import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.admin.security.UserStoreProxy;

public class AddUser extends SecureDomainConsoleTask {
    protected static Category cat = Category.getCategory(AddUser.class.getName());

    public static String ID = "pstore.AddUser";

    /**
     * The cancel control sends this action and it is checked here, rather than targeting a depth
     * directly as in AddPropertyValue.
     */
    private static final String ACTION_ADDUSER = "ActionAddUser";
    private static final String ACTION_CANCEL = "ActionAddUserCancel";

    public void processPage() throws WebException {

        boolean goBack = false;

        Group mainGroup = container.getMainGroup();
        Group userGroup = new Group(context);

        Users.addPStoreMenu(context, container.getLeftGroup());

        PStoreService sservice = null;
        try {
            sservice = (PStoreService) dm.getCurrentServer().getApi(PStoreService.class,
                    dm.getCurrentServer().isSecure());
        } catch (Exception e) {
            ErrorBean ebean = new ErrorBean(context);
            ebean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(ebean);
            form.initialize(context, null);
            return;
        }

        // When getApi returned null, no proxy is built and control passes to the PStorePassword
        // task.
        UserStoreProxy userStore = sservice == null ? null : new UserStoreProxy(sservice);

        if (userStore == null) {
            // try to initUserStore in inner task using Password dialog
            context.getTaskDispatcher().callNewTask(PStorePassword.ID, context, context.getPage(), null);
            return;
        }

        userGroup.setName("userGroup");
        userGroup.setCaption("ITM_User");
        mainGroup.addWebBean(userGroup);
        Input input = new Input(context);

        input.setName("userName");
        input.setCaption("ITM_UserID");
        input.setRequired(true);
        userGroup.addWebBean(input);

        Control back = new Control(context);
        back.setName("cancel");
        back.setLabel("ITM_Cancel");
        back.setActionName(ACTION_CANCEL);
        mainGroup.addWebBean(back);

        Control addUserControl = new Control(context);
        addUserControl.setName("addUser");
        addUserControl.setLabel("ITM_UserAdd");
        addUserControl.setActionName(ACTION_ADDUSER);
        // A client-side "required" check on the input is attached to the add control.
        addUserControl.addJavaScriptChecker(input, "required");
        mainGroup.addWebBean(addUserControl);

        // A true result blocks the add action, so an earlier session error is shown instead of
        // processing the submission.
        boolean isError = Users.displayError(context, mainGroup,
                localSession);

        // initialize web beans
        // but do not parse it, so if we have some error and return to
        // this task, the data set before are still in form
        // in case, we want parse data, the parsing must be set in
        // "if (ACTION_ADDUSER.equals(action) && !isError)"
        form.initialize(context, null);

        String action = request.getParameter("action");
        if (ACTION_CANCEL.equals(action)) {
            goBack = true;
        } else if (ACTION_ADDUSER.equals(action) && !isError) {
            String name;
            // The name is read by the input's ID; a null or empty value reports ERR_User_IDNull
            // and the page stays.
            if ((name = request.getParameter(input.getId())) != null
                    && name.length() > 0) {
                try {
                    // An empty map creates the user with no properties.
                    Map map = new HashMap();
                    userStore.setUserProperties(name, map);
                    goBack = true;
                } catch (Exception e) {
                    ErrorBean ebean = new ErrorBean(context);
                    ebean.setException(e);
                    container.getMainGroup().addWebBean(ebean);
                    form.initialize(context, null);
                }
            } else {
                Users.callError("ERR_User_IDNull", context);
            }
        }

        // Returns one task level up after a cancel or a successful add; after any error goBack
        // stays false and the page is shown again.
        if (goBack) {
            context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
        }

        // The script repeats the add control's action ID, parameters and target, so pressing Enter
        // in the input submits exactly as the add button does.
        String addActionJS = Control.createActionScript(
                addUserControl.getActionId(), addUserControl.getParameters(),
                addUserControl.getTargetTaskId(), addUserControl.getTargetDepth(),
                addUserControl.getTargetURL(), context);

        // run the add action when enter is pressed in the input
        input.addEvent("onenter", addActionJS);

    }
}
