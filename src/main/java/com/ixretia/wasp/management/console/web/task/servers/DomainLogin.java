/*
 * Renders a login form for the current security domain and performs the login. On first entry it
 * saves the interrupted request so that request can be resumed afterwards. The saved items are the
 * caller's local session, its parameters, its parse flag, its back task id and the current task
 * name. They go into a new local session that replaces the top of the session stack. After a
 * successful login, that saved state is put back and control is redirected to the back task if one
 * was saved; otherwise the task simply returns. A failed login shows the exception message and
 * leaves the form in place for another try.
 */
package com.ixretia.wasp.management.console.web.task.servers;

import com.ixretia.wasp.management.console.web.util.Container;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.SecurityDomain;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.Context;
import com.ixretia.web.LocalSession;
import com.ixretia.web.LocalSessionImpl;
import com.ixretia.web.Session;
import com.ixretia.web.SessionStack;
import com.ixretia.web.Task;
import com.ixretia.web.TaskDispatcher;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Form;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.Secret;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Map;

public class DomainLogin implements Task {

    /**
     * The login control's action name, checked against the action parameter to decide whether to
     * attempt a login.
     */
    private static String PERFORM_LOGIN = "loginDomain";
    public static String ID = "servers.DomainLogin";

    public void process(Context context, Page page) throws WebException {

        // remember the interrupted action so it can be resumed after login
        if (context.getLocalSession().getValue("actionLocalSession") == null) {
            // Runs only when the top local session holds no saved action session, which means this
            // is the first entry. On later submits of the login form, the login session is already
            // on top and must not be wrapped again.
            LocalSession loginLocalSession = new LocalSessionImpl();
            loginLocalSession.putValue("actionLocalSession", context.getLocalSession());
            Map params = context.getParams().getParameterMap();
            loginLocalSession.putValue("actionParameters", params);
            loginLocalSession.putValue("actionParse", new Boolean(context.isParseAllowed()));

            String backTaskId = (String) context.getLocalSession().getValue("backTaskId");
            if (backTaskId != null) {
                loginLocalSession.putValue("backTaskId", backTaskId);
            }
            String taskName = TaskDispatcher.getCurrentTask(context);
            if (taskName != null) {
                loginLocalSession.putValue("taskName", taskName);
            }
            SessionStack stack = context.getSessionStack();
            // The caller's session is popped and the login session pushed in its place; the
            // caller's session survives only as the actionLocalSession value.
            stack.removeSesion();
            stack.addSession(loginLocalSession);
        }
        // After the swap above, this is the login session, so later reads such as backTaskId see
        // the copies made at first entry.
        Session localSession = context.getLocalSession();

        DomainManager dm = DomainManager.getInstance(context);
        Form form = new Form(context);
        form.setName(this.getClass().toString());
        page.addWebBean(form);

        Container container = new Container(form);
        container.getMainLeftGroup().getChildList().clear();
        Group main = container.getMainGroup();

        Group loginGroup = new Group(context);
        loginGroup.setName("loginGroup");
        main.addWebBean(loginGroup);

        WebBeanValue domain = new WebBeanValue(context);
        domain.setName("domain");
        domain.setValue(dm.getCurrentDomain().getName());
        domain.setCaption("SAD_CurrentDomain");
        loginGroup.addWebBean(domain);

        Input userName = new Input(context);
        userName.setCaption("SAD_UserName");
        userName.setName("userName");
        userName.setRequired(true);
        loginGroup.addWebBean(userName);

        Secret userPassword = new Secret(context);
        userPassword.setCaption("SAD_Password");
        userPassword.setName("userPassword");
        userPassword.setRequired(true);
        loginGroup.addWebBean(userPassword);

        Control login = new Control(context);
        login.setLabel("SAD_Login");
        login.setActionName(PERFORM_LOGIN);
        // The login target is switched to the local server's secure URL only when that server
        // reports HTTPS; otherwise the control posts to its default target.
        String secureUrl = new StringBuffer().append(dm.getLocalServer().getSecureUrl()).append("/admin/console").toString();
        if(dm.getLocalServer().isHttps())
            login.setTargetURL(secureUrl);
        login.addJavaScriptChecker(userName, "required");
        loginGroup.addWebBean(login);

        form.initialize(context, null);

        // The same script that the login button runs is bound to Enter in both fields, so pressing
        // Enter submits the login like a click.
        String loginJS = Control.createActionScript(login.getActionId(), login.getParameters(), login.getTargetTaskId(), login.getTargetDepth(), login.getTargetURL(), login.getContext());
        userName.addEvent("onenter", loginJS);
        userPassword.addEvent("onenter", loginJS);

        // A SecurityDomain in the HTTP session takes precedence over the current domain, both for
        // the name displayed here and for the login call below.
        if(context.getHttpSession().getValue("SecurityDomain")!=null)
          domain.setValue(((SecurityDomain)context.getHttpSession().getValue("SecurityDomain")).getName());
        else
          domain.setValue(dm.getCurrentDomain().getName());

        // Fields are read by their bean ids, which form.initialize has already been run for.
        String strUserName = context.getParams().getParameter(userName.getId());
        String strUserPassword = context.getParams().getParameter(userPassword.getId());
        String action = context.getParams().getParameter("action");

        // A login is attempted only for the login action, and only when both the user name and
        // password parameters are present.
        if (PERFORM_LOGIN.equals(action) && strUserName != null && strUserPassword != null) {
            // The entered user name is put back into the field so it stays filled if the login
            // fails.
            userName.setValue(strUserName);
            try {
              if(context.getHttpSession().getValue("SecurityDomain")!=null){
                SecurityDomain sd = (SecurityDomain) context.getHttpSession().getValue("SecurityDomain");
                // The password is passed as its UTF-8 bytes.
                sd.login(strUserName, strUserPassword.getBytes("UTF-8"));
              } else {
                dm.getCurrentDomain().login(strUserName, strUserPassword.getBytes("UTF-8"));
              }

              String backTaskId = (String) localSession.getValue("backTaskId");
              if (backTaskId != null) {
                  localSession.removeValue("backTaskId");
                  LocalSession loginLocalSession = context.getLocalSession();
                  Map parameters = (Map) loginLocalSession.getValue("actionParameters");
                  // The saved request parameters and parse flag are restored so the resumed task
                  // sees the request that was interrupted by the login.
                  context.getParams().putParameters(parameters);

                  Boolean parseAllowed = (Boolean) loginLocalSession.getValue("actionParse");
                  context.setParseAllowed(parseAllowed);

                  LocalSession oldLocalSession = (LocalSession) loginLocalSession.getValue("actionLocalSession");
                  SessionStack stack = context.getSessionStack();
                  stack.removeSesion();
                  // The caller's original local session goes back on top of the stack before the
                  // redirect, so the resumed task finds its own state.
                  stack.addSession(oldLocalSession);

                  context.getTaskDispatcher().redirectToTask(backTaskId, context, context.getPage());
              } else {
                  // With no task to resume, the task simply returns to its caller.
                  context.getTaskDispatcher().returnFromTask(1000, context, context.getPage(), null);
              }
          } catch (Exception ue) {
              // Any exception, including a rejected login, is caught here; its message is shown
              // with the back button disabled, and no navigation happens, so the user can try
              // again.
              ErrorBean error = new ErrorBean(context);
              error.setErrorMessage(ue.getMessage());
              error.setDisableBackButton(true);
              main.addWebBean(error);
              form.initialize(context, null);
          }
        }
    }

}
