/*
 * Fills the console's "servers.Domains" tree node with one child per security domain, each with a
 * detail control that opens the domain editor.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.wasp.tools.common.util.FieldComparator;
import com.ixretia.wasp.management.console.web.task.servers.EditDomain;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.TreeItem;

import java.util.Arrays;

public class DomainsTreeBean extends TreeItem {
    public DomainsTreeBean(Context context, String name, String caption, String targetTaskId, Integer targetDepth) {
        super(context, name, caption, targetTaskId, targetDepth);
    }

    public void initWebBeanFromConfig() {
        //deal only  with "Domains" section
        if (getControl().getTargetTaskId() != null && getControl().getTargetTaskId().length() > 0 && getControl().getTargetTaskId().equalsIgnoreCase("servers.Domains")) {
            DomainManager helper = DomainManager.getInstance(context);
            //if secure you should be logged
            if (helper.getCurrentServer().isSecure() && !helper.getCurrentDomain().isLogged()) {
                return;
            }
            String[] domains = helper.getDomainNames();
            // Names are sorted before indexing, so domain_i and c_domain_i number the domains in
            // the comparator's order, not the manager's.
            Arrays.sort(domains, FieldComparator.newInstance());
            for (int i = 0; i < domains.length; i++) {
                ServersTreeBean domainItem = new ServersTreeBean(context, new StringBuffer().
                        append("domain_").append(i).toString(), domains[i], "servers.EditDomain", new Integer(0));
                Control editDomain = new Control(context);
                editDomain.setName(new StringBuffer().append("c_domain_").append(i).toString());
                editDomain.setLabel("GL_Detail");
                // The domain name travels as the domainName parameter to the EditDomain task.
                editDomain.addParameter("domainName", domains[i]);
                editDomain.setTargetTaskId(EditDomain.ID);
                editDomain.setTargetDepth(0);
                editDomain.setActionName("EDIT_REMOVE_DOMAIN");
                domainItem.setControl(editDomain);
                domainItem.setParent(this);
                this.addItem(domainItem);
            }
        }
    }
}
