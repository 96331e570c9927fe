/*
 * Renders a welcome form that shows the current domain name and an Enter control, and on its first
 * pass pushes a new local session that remembers the caller's state. That state is the caller's
 * local session, request parameters, parse flag, back task id and current task name. When the
 * Enter action arrives, the saved parameters and parse flag go back into the context and the
 * original local session replaces the welcome one on the session stack. Control then goes to the
 * saved back task, or, if none was saved, back through the dispatcher's returnFromTask.
 */
package com.ixretia.wasp.management.console.web.task;

import com.ixretia.wasp.management.console.web.util.Container;
import com.ixretia.wasp.management.console.web.util.DomainManager;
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
import com.ixretia.web.webbean.Page;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Map;

public class WelcomeTask implements Task {
    /**
     * Used both as the Enter control's action name and as the value compared against the request's
     * "action" parameter, so the two always agree.
     */
    private static String PERFORM_ENTER = "enterConsole";
    public static String ID = "WelcomeTask";

    public void process(Context context, Page page) throws WebException {
        /**
         * Check if actionLocalSession is null. If YES, this is the first cycle passing
         *    of the welcome task. Otherwise, this is the second cycle of the welcome task
         *    and we can obtain backTaskId and actionLocalSession needed for saving an state
         *    over the tasks
         * Save URL's parameters, 'actionParse', 'backTaskId' and 'taskName' to the
         *    local session
         */
        if (context.getLocalSession().getValue("actionLocalSession") == null) {
            // Storing the caller's session under "actionLocalSession" is what makes the null check
            // above fail on later cycles, so this setup runs once per visit.
            LocalSession loginLocalSession = new LocalSessionImpl();
            loginLocalSession.putValue("actionLocalSession", context.getLocalSession());
            Map params = context.getParams().getParameterMap();
            loginLocalSession.putValue("actionParameters", params);

            // Boxed so it can be kept in the session; it is read back as a Boolean when Enter is
            // processed.
            loginLocalSession.putValue("actionParse", new Boolean(context.isParseAllowed()));

            //save backTaskId
            String backTaskId = (String) context.getLocalSession().getValue("backTaskId");
            // Copied only when present; if it is absent, Enter ends in returnFromTask instead of a
            // redirect.
            if (backTaskId != null) {
                loginLocalSession.putValue("backTaskId", backTaskId);
            }
            //save current task name
            String taskName = TaskDispatcher.getCurrentTask(context);
            if (taskName != null) {
                loginLocalSession.putValue("taskName", taskName);
            }
            // The top session is swapped rather than a new level pushed, so the stack depth stays
            // the same while the welcome page is shown.
            SessionStack stack = context.getSessionStack();
            stack.removeSesion();
            stack.addSession(loginLocalSession);
        }

        // Read after the swap, so on every cycle this is expected to be the session that holds
        // backTaskId and the saved action values.
        Session localSession = context.getLocalSession();
        DomainManager dm = DomainManager.getInstance(context);

        Form form = new Form(context);
        form.setName(getClass().toString());
        page.addWebBean(form);
        Container container = new Container(form);
        // Empties the main-left group so only the welcome content is shown beside the main group.
        container.getMainLeftGroup().getChildList().clear();
        Group main = container.getMainGroup();

        // Add welcome data to the main group
        Group welcomeGroup = new Group(context);
        welcomeGroup.setName("welcomeGroup");
        main.addWebBean(welcomeGroup);
        WebBeanValue domain = new WebBeanValue(context);
        domain.setName("domain");
        domain.setValue(dm.getCurrentDomain().getName());
        domain.setCaption("SAD_CurrentDomain");
        welcomeGroup.addWebBean(domain);
        Control welcome = new Control(context);
        welcome.setLabel("Enter");
        welcome.setActionName(PERFORM_ENTER);
        welcomeGroup.addWebBean(welcome);

        // The form is initialized before the action parameter is checked, so the page is built
        // even when a redirect follows.
        form.initialize(context, null);

        // Process data and redirect to specified task if user allows it.
        String action = context.getParams().getParameter("action");
        // Any request other than Enter just re-renders the welcome page.
        if (PERFORM_ENTER.equals(action)) {
            String backTaskId = (String) localSession.getValue("backTaskId");
            if (backTaskId != null) {
                // Removed so a stale back task id is not reused on a later visit.
                localSession.removeValue("backTaskId");
                LocalSession loginLocalSession = context.getLocalSession();
                Map parameters = (Map) loginLocalSession.getValue("actionParameters");
                // Restores the request parameters captured on the first pass, so the target task
                // sees the request that was interrupted.
                context.getParams().putParameters(parameters);

                Boolean parseAllowed = (Boolean) loginLocalSession.getValue("actionParse");
                context.setParseAllowed(parseAllowed);

                LocalSession oldLocalSession = (LocalSession) loginLocalSession.getValue("actionLocalSession");
                SessionStack stack = context.getSessionStack();
                // The original session goes back in place of the welcome session before the
                // redirect, so the back task runs with its own session state.
                stack.removeSesion();
                stack.addSession(oldLocalSession);

                context.getTaskDispatcher().redirectToTask(backTaskId, context, context.getPage());
            } else {
                // With no back task saved, control returns through the dispatcher with the fixed
                // depth argument 1000 and no result value.
                context.getTaskDispatcher().returnFromTask(1000, context, context.getPage(), null);
            }
        }
    }
}
