/*
 * ConsoleTask variant whose process repeats the same steps: init, the login redirect with a
 * remembered backTaskId, then processPage with WebExceptions shown as an ErrorBean. The login
 * check reads this class's own domainLogin field.
 */
package com.ixretia.wasp.management.console.web.task;

import com.ixretia.wasp.management.console.web.task.servers.DomainLogin;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.Context;
import com.ixretia.web.TaskDispatcher;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Page;

public abstract  class SecureDomainConsoleTask extends ConsoleTask {
    /**
     * This field shadows ConsoleTask's, and the check in process below reads this one; a subclass
     * that assigns domainLogin also sets this field.
     */
    protected boolean domainLogin=true;




    public void process(Context context, Page outputPage) throws WebException {
        init(context, outputPage);

        // not logged, re-direct to login task
        if (dm.getCurrentServer().isSecure() && domainLogin && dm.getCurrentDomain().isLogged() == false) {

            // Only the first redirect records the current task, so an already saved backTaskId is
            // kept.
            String backTaskId = (String) localSession.getValue("backTaskId");
            if (backTaskId == null) {
                String taskId = TaskDispatcher.getCurrentTask(context);
                localSession.putValue("backTaskId", taskId);

            }
            context.getTaskDispatcher().redirectToTask(DomainLogin.ID, context, context.getPage());
            return;
        }

        try {

            processPage();
        } catch (WebException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            // Bean ids are reset before the error bean is added, and the form is initialized after
            // it so the page shows the error.
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context,null);

        }


    }


}
