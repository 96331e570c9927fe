/*
 * Builds a confirmation page for removing a named server from a named security domain. The first
 * request shows the left menu, the server tree, a message with both names and Yes and No controls.
 * Yes submits ACTION_DELETE with the same two names, and on that request the server is removed
 * from the domain and control returns one level up to the calling task. No goes back one level up
 * the session stack without removing anything.
 */
package com.ixretia.wasp.management.console.web.task.servers;

import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.util.SecurityDomain;
import com.ixretia.wasp.management.console.web.webbean.LeftMenu;
import com.ixretia.wasp.management.console.web.webbean.ServerTreeBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import java.security.AllPermission;

/**
 * Confirmation page for removing one server from a security domain.
 */
public class RemoveServer extends SecureDomainConsoleTask {
    public static String ID = "servers.RemoveServer";

    /**
     * Compared with the request's action parameter to tell the confirming request from the first
     * display.
     */
    public static final String ACTION_DELETE = "ACTION_DELETE_DOMAIN";

    @Override
    public void processPage() throws WebException {
        Group main = container.getMainGroup();
        Group left = container.getLeftGroup();
     
    	// The menu and the tree go into the left group before the permission check below.
    	LeftMenu leftMenu = new LeftMenu(context);
        left.addWebBean(leftMenu);
        
        ServerTreeBean tree = new ServerTreeBean(context);
        left.addWebBean(tree);  
                 
    	// AllPermission on the local server is required to go further.
    	if (!dm.getLocalServer().implies(new java.security.AllPermission())) {
    		throw new SecurityException("Only administrator on local server can save this settings.");
    	}        
        

        String serverName = request.getParameter("serverName");
        String domainName = request.getParameter("domainName");
        String action = request.getParameter("action");

        // Both names must come in the request. Yes adds them again so the confirming request
        // carries them too.
        if (serverName == null)
            throw new WebException(
                    "Illegal page call, serverName can not be null.");
        
        if (domainName == null)
            throw new WebException(
                    "Illegal page call, domainName can not be null.");

        // The local server is refused by name alone, whatever domain is given.
        if (dm.getLocalServer().getServerName().equals(serverName))
        	throw new WebException(context.getResourceBundle().getString("SAD_You_can_not_remove_local_server"));
        
        Group removeServerGroup = new Group(context);
        removeServerGroup.setName("removeServerGroup");
        removeServerGroup.setCaption("SAD_RemoveServer");
        main.addWebBean(removeServerGroup);

        WebBeanValue text = new WebBeanValue(context);
        // The array fills the message with the server name first and the domain name second.
        text.setValue(context.getResourceBundle().getString(
                "SADAreYouSureToRemoveServer", new String[] {serverName, domainName}));
        removeServerGroup.addWebBean(text);

        Control yes = new Control(context);
        yes.setLabel("SAD_Yes");
        // The action name marks the request sent by Yes, which is the only one that performs the
        // removal.
        yes.setActionName(ACTION_DELETE);
        yes.addParameter("serverName", serverName);
        yes.addParameter("domainName", domainName);        
        removeServerGroup.addWebBean(yes);

        Control back = new Control(context);
        back.setLabel("SAD_No");
        // Moves back one level up the session stack and leaves the domain unchanged.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        removeServerGroup.addWebBean(back);

        // The form is bound to no object here, since the page only shows a message and two
        // controls.
        form.initialize(context, null);
        form.parse(context);

        
        // When the domain does not hold the server, nothing is removed and the page stays open.
        if (ACTION_DELETE.equals(action)) {
        	SecurityDomain d = dm.getDomain(domainName);        	
	        if (d.getServer(serverName) != null) {
	        	d.removeServer(serverName);
	        	// Returns only after an actual removal, so the caller sees the updated domain.
	        	context.getTaskDispatcher().returnFromTask(1, context,
	                        context.getPage(), null);
	        }
        }
    	
    }

}
