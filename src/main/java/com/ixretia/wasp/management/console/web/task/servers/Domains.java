/*
 * Lists the domain manager's security domains in a table sorted by name, with a detail control on
 * each row. Remove, add and save-settings controls appear only when the local server implies
 * AllPermission. A remove action posted back is handled before the table is built, so the list
 * already reflects the removal. That action is checked against the same permission again. The
 * local domain is refused with a localized WebException.
 */
package com.ixretia.wasp.management.console.web.task.servers;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.security.AllPermission;

public class Domains extends SecureDomainConsoleTask {

    public static String ID = "servers.Domains";

    static Category cat = Category.getCategory(Domains.class.getName());

    /**
     * Action name sent by each row's remove control and checked at the start of processPage.
     */
    public static final String ACTION_REMOVE_DOMAIN = "ACTION_REMOVE_DOMAIN";
    public static final String EDIT_REMOVE_DOMAIN = "EDIT_REMOVE_DOMAIN";


    public void processPage() throws WebException {
        Group main = container.getMainGroup();
        container.getLeftGroup();

        String action = request.getParameter("action");
        if (ACTION_REMOVE_DOMAIN.equals(action)) {
            // The permission is checked here as well as when choosing which controls to show, so a
            // posted remove action alone cannot remove a domain.
            if (!dm.getLocalServer().implies(new AllPermission()))
                throw new SecurityException("Only administrator on local server can remove domains.");
            String domainName = request.getParameter("domainName");
            if (domainName != null) {
                // The local domain can never be removed; asking for it raises a localized error
                // naming the domain.
                if (! domainName.equals(dm.getLocalDomain().getName())) {
                    dm.removeDomain(domainName);
                } else {
                    throw new WebException(context.getResourceBundle().getString("SAD_Domain_can_not_be_removed", domainName));
                }
            }
        }

        SortedGroupList domainGroupList = new SortedGroupList(context);
        domainGroupList.setName("domainGroupList");
        domainGroupList.setCaption("SAD_SecurityDomains");
        // The rows come from the domains property of the object given to form.initialize at the
        // end, which is the domain manager.
        domainGroupList.setPropertyName("domains");
        domainGroupList.setDefaultSortingField("name");
        main.addWebBean(domainGroupList);

        WebBeanValue domainName = new WebBeanValue(context);
        domainName.setName("domainName");
        domainName.setCaption("SAD_SecurityDomainName");
        domainName.setPropertyName("name");
        domainGroupList.addPaternWebBean(domainName);

        WebBeanValue description = new WebBeanValue(context);
        description.setName("description");
        description.setPropertyName("description");
        description.setCaption("SAD_Description");
        domainGroupList.addPaternWebBean(description);

        Control control = new Control(context);
        control.setName("removeDomain");
        control.setLabel("GL_Remove");
        // Each row's remove and detail controls send that row's name as the domainName parameter.
        control.addPropertyParameter("domainName", "name");
        control.setActionName(Domains.ACTION_REMOVE_DOMAIN);
        // A confirmation prompt is run in the browser before the remove action is sent.
        control.addJavaScriptChecker(null, "confirmAction", "SAD_RemoveDomain?");
        if (dm.getLocalServer().implies(new AllPermission())) {
          domainGroupList.addPaternWebBean(control);
        }


        control = new Control(context);
        control.setName("editDomain");
        control.setLabel("GL_Detail");
        control.addPropertyParameter("domainName", "name");
        control.setTargetTaskId(EditDomain.ID);
        control.setActionName(Domains.EDIT_REMOVE_DOMAIN);
        // The detail control is added for every user; editing is restricted inside the target task
        // instead.
        domainGroupList.addPaternWebBean(control);


        Control addDomain = new Control(context);
        addDomain.setName("addDomain");
        addDomain.setLabel("SAD_AddDomain");
        addDomain.setTargetTaskId(EditDomain.ID);
        // The sentinel NEW_DOMAIN_NAME value tells EditDomain to open an empty domain in add mode,
        // not to look one up.
        addDomain.addParameter("domainName", EditDomain.NEW_DOMAIN_NAME);
        addDomain.setTargetDepth(1);
        if (dm.getLocalServer().implies(new AllPermission())) {
            main.addWebBean(addDomain);
        }

        Control flushServers = new Control(context);
        flushServers.setName("flushConfig");
        flushServers.setLabel("SAD_SaveSettings");
        flushServers.setTargetTaskId(FlushServerSettings.ID);
        flushServers.setActionName(FlushServerSettings.ACTION_FLUSH_SERVERS);
        if (dm.getLocalServer().implies(new AllPermission())) {
            main.addWebBean(flushServers);
        }

        form.initialize(context, dm);
    }
}
