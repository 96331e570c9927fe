/*
 * Shows a yes/no prompt for saving the server and domain settings and, when the yes action is
 * posted by an administrator of the local server, writes them with dm.flushConfiguration and
 * returns one task level.
 */
package com.ixretia.wasp.management.console.web.task.servers;

import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

public class FlushServerSettings extends SecureDomainConsoleTask {
    public static String ID = "servers.FlushServerSettings";

    /**
     * Action name that EditServer and Servers attach to their save-settings controls; this task
     * only acts on ACTION_FLUSH.
     */
    public static String ACTION_FLUSH_SERVERS = "ACTION_FLUSH_SERVERS";

    public static String ACTION_FLUSH = "ACTION_FLUSH";

    @Override
    public void processPage() throws WebException {
        String action = request.getParameter("action");

        Group main = container.getMainGroup();
        Group left = container.getLeftGroup();

        Group flushSettingsGroup = new Group(context);
        flushSettingsGroup.setName("flushSettingsGroup");
        flushSettingsGroup.setCaption("SAD_SaveSettings");
        main.addWebBean(flushSettingsGroup);

        WebBeanValue text = new WebBeanValue(context);
        text.setValue(context.getResourceBundle().getString(
                "SAD_AreYouSureToSaveServersAndDomainsSettings"));
        flushSettingsGroup.addWebBean(text);

        Control yes = new Control(context);
        yes.setLabel("SAD_Yes");
        yes.setActionName(ACTION_FLUSH);
        flushSettingsGroup.addWebBean(yes);

        Control back = new Control(context);
        back.setLabel("SAD_No");
        // No returns one level up the session stack without flushing.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        flushSettingsGroup.addWebBean(back);

        form.initialize(context, null);

        if (ACTION_FLUSH.equals(action)) {
            // The permission check runs only for the flush action, so the prompt itself renders
            // for anyone; the SecurityException leaves processPage unhandled here.
            if (!dm.getLocalServer().implies(new java.security.AllPermission())) {
                throw new SecurityException("Only administrator on local server can save this settings.");
            }
            dm.flushConfiguration(context);
            // After flushing, control returns one level to the page that opened this prompt.
            context.getTaskDispatcher().returnFromTask(1, context,
                    context.getPage(), null);
        }

    }

}
