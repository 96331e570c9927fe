/*
 * Builds the console's navigation tree of security domains and their servers, plus a save-settings
 * control. initializeBean reads every domain from the DomainManager. Under one "serverTree" group
 * it nests a group per domain, which holds an EditDomain control and a servers group with one
 * EditServer control per server. The save control is appended after the tree only when the local
 * server passes an AllPermission check. The DomainManager, not the incoming param, is what gets
 * handed on to the superclass initialization.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.task.servers.EditDomain;
import com.ixretia.wasp.management.console.web.task.servers.EditServer;
import com.ixretia.wasp.management.console.web.task.servers.FlushServerSettings;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.SecurityDomain;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

import java.security.AllPermission;

/**
 * The bean, which creates tree of the domains and
 * servers.
 */
public class ServerTreeBean extends WebBeanImpl {
    public ServerTreeBean(Context ctx) {
        super(ctx);
    }

    protected void initializeBean(Context ctx, Object param)
            throws InitializationException {

        // Emptying childList first means beans from an earlier call are not kept alongside the
        // rebuilt tree.
        childList.clear();

        DomainManager dm = DomainManager.getInstance(ctx);

        SecurityDomain domains[] = dm.getDomains();

        Group tree = new Group(ctx);
        tree.setName("serverTree");
        tree.setCaption("SAD_SecurityDomains");
        addWebBean(tree);

        for (int i = 0; i < domains.length; i++) {

            SecurityDomain domain = domains[i];

            Group domainGroup = new Group(ctx);
            domainGroup.setName(domain.getName());
            domainGroup.setCaption(domain.getName());
            tree.addWebBean(domainGroup);

            Control controlDomain = new Control(ctx);
            controlDomain.setLabel(domain.getName());
            controlDomain.setTargetTaskId(EditDomain.ID);
            // The domain name is passed as the "domainName" parameter so the EditDomain task
            // receives which domain the control belongs to.
            controlDomain.addParameter("domainName", domain.getName());
            controlDomain.setTargetDepth(1);
            domainGroup.addWebBean(controlDomain);

            Server servers[] = domain.getServers();

            Group serversGroup = new Group(ctx);
            serversGroup.setCaption("SAD_Servers");
            // Prefixing the domain group's name gives each servers group its own name, e.g. domain
            // "d1" gives "servers_d1".
            serversGroup.setName("servers_" + domainGroup.getName());
            domainGroup.addWebBean(serversGroup);

            for (int ii = 0; ii < servers.length; ii++) {
                Server server = servers[ii];

                Control controlServer = new Control(ctx);
                controlServer.setLabel(server.getServerName());
                controlServer.setTargetTaskId(EditServer.ID);
                controlServer.addParameter("serverName", server.getServerName());
                // EditServer receives both the server name and the name of the domain the server
                // reports through getDomain, rather than the loop variable.
                controlServer.addParameter("domainName", server.getDomain().getName());
                controlServer.setTargetDepth(1);
                serversGroup.addWebBean(controlServer);
            }
        }

        
        Control flushServers = new Control(ctx);
        flushServers.setName("flushConfig");
        flushServers.setLabel("SAD_SaveSettings");
        flushServers.setTargetTaskId(FlushServerSettings.ID);
        flushServers.setActionName(FlushServerSettings.ACTION_FLUSH_SERVERS);
        // The control is built in every case but attached only when the local server's implies
        // check grants AllPermission, so without it the save action never appears.
        if (dm.getLocalServer().implies(new AllPermission())) {
            addWebBean(flushServers);
        }
           
        // Passing dm instead of param hands the DomainManager to the superclass initialization.
        super.initializeBean(ctx, dm);
    }
}
