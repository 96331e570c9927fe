/*
 * Builds the console page that shows and edits one server's settings, or a blank form for adding a
 * server, and saves the form when the save action is posted. The server and domain names come from
 * the request or, when absent, from values stored in the local session by an earlier request, so
 * the page keeps its target across postbacks. A session flag under ADD_SERVER marks add mode until
 * a save succeeds; while it is set, each request builds a fresh Server and leaves out the info
 * panel. Saving parses the form into the Server and, in add mode, attaches it to the chosen domain
 * and redirects back to this task in edit mode.
 */
package com.ixretia.wasp.management.console.web.task.servers;

import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.EditServerBean;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.ServerInfoBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import java.security.AllPermission;

public class EditServer extends SecureDomainConsoleTask {
    /**
     * Task id used by the dispatcher; Servers targets it from its detail and add controls.
     */
    public static String ID = "servers.EditServer";

    public static String ACTION_SAVE = "ACTION_SAVE_SERVER";

    /**
     * Reserved serverName value that Servers sends to open this page in add mode.
     */
    public static String NEW_SERVER_NAME = "new_server";

    /**
     * Session key whose mere presence marks add mode; it survives across requests until a
     * successful save removes it.
     */
    public static String ADD_SERVER = "ADD_SERVER";

    @Override
    public void processPage() throws WebException {

        Group main = container.getMainGroup();
        Group left = container.getLeftGroup();

        String action = request.getParameter("action");
        String serverName = request.getParameter("serverName");

        // A request value wins and is remembered; otherwise the stored name is reused, so a
        // postback without serverName still targets the same server.
        if (serverName != null)
            localSession.putValue("serverName", serverName);
        else
            serverName = (String) localSession.getValue("serverName");

        String domainName = request.getParameter("domainName");

        if (domainName != null)
            localSession.putValue("domainName", domainName);
        else
            domainName = (String) localSession.getValue("domainName");

        // Falls back to the current domain when neither the request nor the session supplies one.
        if (domainName == null)
            domainName = dm.getCurrentDomain().getName();
        
        Server server = null;
        
        EditServerBean editServer = new EditServerBean(context);
        if (!serverName.equals(NEW_SERVER_NAME)
                && localSession.getValue(ADD_SERVER) == null) {
            server = dm.getDomain(domainName).getServer(serverName);
        } else {
            server = new Server("", null, "http://", "https://", false);
            localSession.putValue(ADD_SERVER, ADD_SERVER);
            editServer.setSelectDomain(true);
        }

        boolean addServer = false;
        
        // Read after the flag may have just been set above, so addServer is true on every add-mode
        // request, including the first.
        if (localSession.getValue(ADD_SERVER) == null){
            ServerInfoBean serverInfo = new ServerInfoBean(context, server);
            main.addWebBean(serverInfo);		
        }
        else {
            addServer = true;
        }
           
        
        Group editGroup = new Group(context);
        editGroup.setName("editGroup");
        editGroup.setCaption("GL_Detail");
        main.addWebBean(editGroup);

        editServer.setDefaultDomain(domainName);
        editServer.setParseAble(true);
        editServer.setLocalServer(server.isLocal());
        editServer.create();
        editGroup.addWebBean(editServer);

        Control save = new Control(context);
        save.setActionName(ACTION_SAVE);
        // serverName and url must be filled in on the client before save submits; the casts rely
        // on create() having built children with these names, so create must come first.
        save.addJavaScriptChecker(
                (WebBeanValue) editServer.getChildByName("serverName"),
                "required");
        save.addJavaScriptChecker(
                (WebBeanValue) editServer.getChildByName("url"),
                "required");
        save.setName("save");
        if (!addServer)
            save.setLabel("GL_ApplyChanges");
        else
            save.setLabel("SAD_AddServer");
                
        save.setCaption("GL_ApplyChanges");
        
        // Save stays visible but disabled unless the local server implies AllPermission; the save
        // branch below repeats the same check before parsing.
        if (!dm.getLocalServer().implies(new java.security.AllPermission())) 
           	save.setDisabled(true);        
        
        editGroup.addWebBean(save);

        Control back = new Control(context);
        back.setName("back");
        back.setLabel("GL_Cancel");
        // Cancel goes one level up the session stack.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        editGroup.addWebBean(back);
           
        
        Control flushServers = new Control(context);
        flushServers.setName("flushConfig");
        flushServers.setLabel("SAD_SaveSettings");
        flushServers.setTargetTaskId(FlushServerSettings.ID);
        flushServers.setActionName(FlushServerSettings.ACTION_FLUSH_SERVERS);
        
        
        if (dm.getLocalServer().implies(new java.security.AllPermission())) 
        	main.addWebBean(flushServers);

        // Binds the form to the server object so a later parse writes posted values into it.
        form.initialize(context, server);

        if (ACTION_SAVE.equals(action)) {
            try {
            	if (!dm.getLocalServer().implies(new java.security.AllPermission())) {
            		throw new SecurityException("Only administrator on local server can save this settings.");
            	}            	
            	
                // Parse copies posted values into the bound server, then initialize refreshes the
                // beans from the updated object.
                form.parse(context);
                form.initialize(context, server);

                if (localSession.getValue(ADD_SERVER) != null) {
                    domainName = editServer.getSelectedDomain();
                    localSession.putValue("domainName", domainName);
                    if (domainName == null)
                        throw new WebException(
                                "Security Domain can not be NULL.");
                    dm.getDomain(domainName).addServer(server);
                    localSession.putValue("serverName", server.getServerName());
                    localSession.removeValue(ADD_SERVER);
                    // Dropping action and putting the saved name makes the redirected request open
                    // the new server in edit mode rather than save again.
                    context.getParams().getParameterMap().remove("action");
                    context.getParams().getParameterMap().put("serverName",
                            server.getServerName());
                    context.getTaskDispatcher()
                            .redirectToTask(ID, context, context.getPage());
                }
                else {
                    // In edit mode the server was updated in place by parse; session and params
                    // follow the name the form may have changed.
                    localSession.putValue("serverName", server.getServerName());
                    localSession.removeValue(ADD_SERVER);
                    context.getParams().getParameterMap().remove("action");
                    context.getParams().getParameterMap().put("serverName",
                            server.getServerName());
                }
            }
            catch (Exception e) {
                // Any failure, including the permission SecurityException or a null domain, is
                // shown as an error bean; ADD_SERVER is left as it was, so add mode persists on
                // the next request.
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
            }
        }
    }
}
