/*
 * Expands a domain's tree item into one child item per server of that domain, ordered with
 * FieldComparator. The constructor keeps the caption as the domain name. initWebBeanFromConfig
 * adds children only for items whose control targets "servers.EditDomain", and only when the
 * current server is not secure or the current domain is logged in.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.wasp.tools.common.util.FieldComparator;
import com.ixretia.wasp.management.console.web.task.servers.EditServer;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.TreeItem;

import java.util.Arrays;

/**
 * Tree item, which lists the servers of
 * a domain.
 */
public class ServersTreeBean extends TreeItem {
    /**
     * Taken from the caption passed to the constructor, so the caption must be the exact domain
     * name that getDomain looks up.
     */
    private String domainName;

    public ServersTreeBean(Context ctx, String name, String caption, String targetTaskId, Integer targetDepth) {
        super(ctx, name, caption, targetTaskId, targetDepth);
        domainName = caption;
    }

    public void initWebBeanFromConfig(){
        if (getControl().getTargetTaskId() !=null && getControl().getTargetTaskId().length() > 0
                && getControl().getTargetTaskId().equalsIgnoreCase("servers.EditDomain")){

            DomainManager helper = DomainManager.getInstance(context);

            if (helper.getCurrentServer().isSecure() && ! helper.getCurrentDomain().isLogged()){
                return;
            }

            String servers [] = helper.getDomain(domainName).getServerNames();
            // Sorting happens before the loop so the index i used in item and control names
            // follows the sorted order.
            Arrays.sort(servers, FieldComparator.newInstance());

            for (int i =0; i<servers.length; i++){
                TreeItem serverItem = new TreeItem(context, "server_"+i, servers[i], "servers.EditServer", getControl().getTargetDepth());

                Control editServer = new Control(context);
                // Control names combine this item's name and the index, e.g. item "dom" with i = 2
                // gives "c_doms2".
                editServer.setName("c_"+getName()+"s"+i);
                editServer.setLabel("GL_Detail");
                editServer.addParameter("serverName", servers[i]);
                editServer.addParameter("domainName", domainName);
                editServer.setTargetTaskId(EditServer.ID);
                // The child item itself uses this item's target depth, while its control targets
                // depth 0 with the EDIT_REMOVE_SERVER action.
                editServer.setTargetDepth(0);
                editServer.setActionName("EDIT_REMOVE_SERVER");
                serverItem.setControl(editServer);

                serverItem.setParent(this);
                this.addItem(serverItem);
            }

        }
    }

}
