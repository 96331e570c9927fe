/*
 * Logs out of the current domain, invalidates the HTTP session, sets the main tab as active in the
 * local session, and returns from the task stack.
 */
package com.ixretia.wasp.management.console.web.task;

import com.ixretia.wasp.management.console.web.util.Container;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.web.Context;
import com.ixretia.web.Task;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Page;

public class LogoutTask implements Task {
    public static String ID = "LogoutTask";

    public void process(Context context, Page page) throws WebException {
        DomainManager dm = DomainManager.getInstance(context);
        dm.logout();
        context.getHttpSession().invalidate();
        // Written after the invalidation, into the local session, so the next page opens on the
        // main tab.
        context.getLocalSession().putValue(Container.TAB_NAME + ".activeTab","main" );
        context.getTaskDispatcher().returnFromTask(1000,context,context.getPage(),null);
    }
}
