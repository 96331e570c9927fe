/*
 * Logs into the current domain with the posted username and password. It then sets taskName on
 * every session in the stack to MainTask and redirects there.
 */
package com.ixretia.wasp.management.console.web.task;

import com.ixretia.web.WebException;

public class ProcessLoginTask extends ConsoleTask {
    public static final String ID = "ProcessLoginTask";
    public static final String USERNAME_PARAM = "username";
    public static final String PASSWORD_PARAM = "password";

    public void processPage() throws WebException {
        String userName = request.getParameter(USERNAME_PARAM);
        String password = request.getParameter(PASSWORD_PARAM);
        // A missing password parameter makes getBytes throw; the bytes use the platform's default
        // charset.
        dm.getCurrentDomain().login(userName, password.getBytes());
        // point every session on the stack to the main task
        for ( int i = 0 ; i <=  context.getSessionStack().getCurrentDepth() ; i++ ) {
            // Depths run from 0 to the current depth inclusive, so the top session is included.
            context.getSessionStack().getSessionAtDepth(i).putValue("taskName",MainTask.ID);
        }
        context.getTaskDispatcher().redirectToTask(MainTask.ID, context, context.getPage());
    }
}
