/*
 * Base class for console pages. process first runs init, which caches the sessions, request
 * parameters, DomainManager and context in fields, adds a fresh Form wrapped in a Container to the
 * output page, and clears the page's events. On a secure server with no domain login, it remembers
 * the current task once as backTaskId and redirects to DomainLogin. Otherwise it calls the
 * subclass's processPage, and any WebException that escapes is shown as an ErrorBean in the main
 * group instead of being passed on.
 */
package com.ixretia.wasp.management.console.web.task;

import com.ixretia.wasp.management.console.web.task.servers.DomainLogin;
import com.ixretia.wasp.management.console.web.util.Container;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.Context;
import com.ixretia.web.Session;
import com.ixretia.web.Task;
import com.ixretia.web.TaskDispatcher;
import com.ixretia.web.WebException;
import com.ixretia.web.util.session.ServerSession;
import com.ixretia.web.webbean.Form;
import com.ixretia.web.webbean.Page;

import java.util.Map;

public abstract class ConsoleTask implements Task {
    /**
     * When false, process skips the login redirect below.
     */
    protected boolean domainLogin=true;
    protected Session session;
    protected Session localSession;
    protected Context.Params request;
    protected ServerSession httpSession;
    protected DomainManager dm;
    protected Context context;
    protected Form form;
    protected Container container;


    protected void init(Context context, Page outputPage) throws WebException {
        this.session = context.getGlobalSession();
        this.localSession = context.getLocalSession();
        this.request = context.getParams();
        this.httpSession = context.getHttpSession();
        this.dm = DomainManager.getInstance(context);
        this.context=context;

        form = new Form(context);
        form.setName(this.getClass().toString());
        outputPage.addWebBean(form);
        container = new Container(form);
        Map query = outputPage.getEvents();
        // Clears events left on the page so they do not carry over into this rendering.
        if (query != null) query.clear();
    }

    public void process(Context context, Page outputPage) throws WebException {
        init(context, outputPage);

        // not logged, re-direct to login task
        if (dm.getCurrentServer().isSecure() && domainLogin && dm.getCurrentDomain().isLogged() == false) {
            // Only the first redirect records the task, so an earlier saved target is not replaced
            // by a later one.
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
            // Bean ids are generated again before the error bean is added, and the form is
            // initialized afterwards so the page shows the error.
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context,null);

        }


    }

    /**
     * Runs after init, so the fields set there are ready, and only for a logged-in or non-secure
     * domain.
     */
    public abstract void processPage() throws WebException;
}
