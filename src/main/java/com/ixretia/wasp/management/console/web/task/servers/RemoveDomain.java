/*
 * Confirms and performs removal of the security domain named by the domainName request parameter.
 * The AllPermission check on the local server runs before any page content is built, so other
 * users get a SecurityException even for the prompt. The Yes control carries the domain name back,
 * so the posted ACTION_DELETE request names the same domain; on success the task returns one
 * level.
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

public class RemoveDomain extends SecureDomainConsoleTask {
    public static String ID = "servers.RemoveDomain";

    public static final String ACTION_DELETE = "ACTION_DELETE_DOMAIN";

    @Override
    public void processPage() throws WebException {
        Group main = container.getMainGroup();
        Group left = container.getLeftGroup();
        
        
        if (!dm.getLocalServer().implies(new java.security.AllPermission())) {
    		throw new SecurityException("Only administrator on local server can save this settings.");
    	}
        
        LeftMenu leftMenu = new LeftMenu(context);
        left.addWebBean(leftMenu);
        
        ServerTreeBean tree = new ServerTreeBean(context);
        left.addWebBean(tree);
       
        

        String domainName = request.getParameter("domainName");
        String action = request.getParameter("action");

        // Both the first call and the confirming post need domainName; without it the page cannot
        // be built.
        if (domainName == null)
            throw new WebException(
                    "Illegal page call, domainName can not be null.");
        
        // The local domain is refused with a localized message that includes its name.
        if (domainName.equals(dm.getLocalDomain().getName()))
        	throw new WebException(context.getResourceBundle().getString("SAD_Domain_can_not_be_removed", domainName));

        Group removeDomainGroup = new Group(context);
        removeDomainGroup.setName("removeDomainGroup");
        removeDomainGroup.setCaption("SAD_RemoveDomain");
        main.addWebBean(removeDomainGroup);

        WebBeanValue text = new WebBeanValue(context);
        text.setValue(context.getResourceBundle().getString(
                "SAD_AreYouSureToRemoveDomain", domainName));
        removeDomainGroup.addWebBean(text);

        Control yes = new Control(context);
        yes.setLabel("SAD_Yes");
        yes.setActionName(ACTION_DELETE);
        // Sends the name again with the delete action, since removal reads it from the request.
        yes.addParameter("domainName", domainName);
        removeDomainGroup.addWebBean(yes);

        Control back = new Control(context);
        back.setLabel("SAD_No");
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        removeDomainGroup.addWebBean(back);

        form.initialize(context, null);
        // Parsed after initialize with no bound object, so only the page state is read.
        form.parse(context);
        
        if (ACTION_DELETE.equals(action)) {
            SecurityDomain d = dm.getDomain(domainName);
            // An unknown domain, for example one already removed by an earlier post, deletes
            // nothing and the prompt renders again.
            if (d != null) {
                dm.removeDomain(d.getName());
                context.getTaskDispatcher().returnFromTask(1, context,
                        context.getPage(), null);
            }
        }

    }

}
