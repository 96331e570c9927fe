/*
 * Console home page. It shows nothing when the context carries FROM_LOGIN. On a non-secure server
 * it redirects once per local session to the welcome task, and otherwise it clears the session
 * stack down to depth 0 before initializing its form.
 */
package com.ixretia.wasp.management.console.web.task;

import com.ixretia.web.TaskDispatcher;
import com.ixretia.web.WebException;

public class MainTask extends SecureDomainConsoleTask {
    public static String ID = "MainTask";
    public static final String FROM_LOGIN = "FROM_LOGIN";

    public void processPage() throws WebException {
        // nothing to show when coming from login
        if (context.getValue(FROM_LOGIN) != null) {
            return;
        }


        // The wasLoaded marker makes this redirect happen only on the first visit held by the
        // local session.
        if ((!dm.getCurrentServer().isSecure()) && (localSession.getValue("wasLoaded") == null)) {
            localSession.putValue("wasLoaded", "true");
            // remember the task to return to
            String backTaskId = (String) localSession.getValue("backTaskId");
            if (backTaskId == null) {
                String taskId = TaskDispatcher.getCurrentTask(context);
                localSession.putValue("backTaskId", taskId);
            }
            context.getTaskDispatcher().redirectToTask(WelcomeTask.ID, context, context.getPage());
            return;
        }

        // there can be other tasks before this task
        for (int i = context.getSessionStack().getCurrentDepth(); i > 0; i--) {
            // Each call removes one level, starting from the current depth, so main ends at the
            // bottom of the stack.
            context.getSessionStack().removeSesion();
        }

        form.initialize(context, null);
    }

}
