/*
 * Lists every server returned by dm.getServers in a sortable group list, after first handling a
 * posted delete so the list already reflects it. Each row is built from pattern beans bound to
 * properties of the row object: name, domain, online status, description, a remove cell and a
 * detail link into EditServer. The remove cell, the add-server control and the save-settings
 * control appear only when the local server implies AllPermission, and the delete action checks
 * the same permission before acting.
 */
package com.ixretia.wasp.management.console.web.task.servers;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.util.SecurityDomain;
import com.ixretia.web.WebException;
import com.ixretia.wasp.management.console.web.webbean.ConditionalWebBean;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeBoolean;

import java.security.AllPermission;

public class Servers extends SecureDomainConsoleTask {
    public static String ID = "servers.Servers";

    static Category cat = Category.getCategory(Servers.class.getName());

    public static String ACTION_DELETE_SERVER = "ACTION_DELETE_SERVER";

    public static final String EDIT_REMOVE_SERVER = "EDIT_REMOVE_SERVER";

    @Override
    public void processPage() throws WebException {

        Group main = container.getMainGroup();
        Group left = container.getLeftGroup();
        String action = request.getParameter("action");
        // Deletion happens before the list is built so the removed server is no longer shown.
        if (ACTION_DELETE_SERVER.equals(action)) {
            if (!dm.getLocalServer().implies(new java.security.AllPermission())) {
                throw new SecurityException("Only administrator on local server can save this settings.");
            }
            String domainName = request.getParameter("domainName");
            SecurityDomain d = dm.getDomain(domainName);
            String serverName = request.getParameter("serverName");

            // A server name not found in the domain is ignored rather than removed.
            if (d.getServer(serverName) != null)
                d.removeServer(serverName);
        }
        
        
        Object data = dm.getServers();

        SortedGroupList serverGroupList = new SortedGroupList(context);
        serverGroupList.setName("serverGroupList");
        serverGroupList.setCaption("Ixretia Servers");
        // Rows start sorted by domain name.
        serverGroupList.setDefaultSortingField("domain.name");
        main.addWebBean(serverGroupList);

        WebBeanValue serverName = new WebBeanValue(context);
        serverName.setName("serverName");
        serverName.setCaption("SAD_ServerName");
        serverName.setPropertyName("serverName");
        
        serverGroupList.addPaternWebBean(serverName);

        WebBeanValue domainName = new WebBeanValue(context);
        domainName.setName("domainName");
        domainName.setCaption("SAD_Domain");
        domainName.setPropertyName("domain.name");
        serverGroupList.addPaternWebBean(domainName);

        WebBeanValue txt = new WebBeanValue(context);
        txt.setName("status");
        txt.setCaption("Status");
        txt.setPropertyName("alive");
        // Maps the boolean alive property to the text "online" for true and "offline" for false.
        txt.setDataType(new TypeBoolean("online", "offline"));
        serverGroupList.addPaternWebBean(txt);

        WebBeanValue serverDescription = new WebBeanValue(context);
        serverDescription.setName("description");
        serverDescription.setPropertyName("description");
        serverDescription.setCaption("SAD_Description");
        serverGroupList.addPaternWebBean(serverDescription);
        
        
        Control control = new Control(context);
        control.setName("removeServer");
        control.setLabel("SAD_Remove");
        // Row parameters are read from each row's serverName and domain.name properties, which the
        // delete branch above reads back from the request.
        control.addPropertyParameter("serverName", "serverName");
        control.addPropertyParameter("domainName", "domain.name");
        // Asks the user to confirm before the delete action is posted.
        control.addJavaScriptChecker(null, "confirmAction",
                "SAD_RemoveServer?");
        control.setActionName(ACTION_DELETE_SERVER);
        
        WebBeanValue noRemoveBean = new WebBeanValue(context);						 
		noRemoveBean.setValue(context.getResourceBundle().getString("SAD_Can't_remove"));
		noRemoveBean.setCaption("SAD_Remove");
		noRemoveBean.setName("removeServer");
		
		// the local server gets a notice instead of the remove control
		ConditionalWebBean cond = new ConditionalWebBean(context);
		// For each row, a true local property shows the notice text, and false shows the remove
		// control.
		cond.setConditionProperty("local");
		cond.setCaption("SAD_Remove");
		cond.setName("cond");
		cond.setFalseWebBean(control);
		cond.setTrueWebBean(noRemoveBean);
		
		if (dm.getLocalServer().implies(new java.security.AllPermission())) 
			serverGroupList.addPaternWebBean(cond);
        
        // A new Control is assigned to the same variable; the remove control stays referenced by
        // the conditional bean.
        control = new Control(context);
        control.setName("editServer");
        control.setLabel("GL_Detail");
        control.addPropertyParameter("serverName", "serverName");
        control.addPropertyParameter("domainName", "domain.name");
        control.setTargetTaskId(EditServer.ID);
        // EditServer does not test this action; the row's serverName and domainName alone open it
        // in edit mode.
        control.setActionName(EDIT_REMOVE_SERVER);
        serverGroupList.addPaternWebBean(control);
        
        Control addServer = new Control(context);
        addServer.setName("addServer");
        addServer.setLabel("SAD_AddServer");
        addServer.setTargetTaskId(EditServer.ID);
        // The reserved name makes EditServer start in add mode with a blank server.
        addServer.addParameter("serverName", EditServer.NEW_SERVER_NAME);
        
        if (dm.getLocalServer().implies(new java.security.AllPermission())) 
        	main.addWebBean(addServer);
        
         
        Control flushServers = new Control(context);
        flushServers.setName("flushConfig");
        flushServers.setLabel("SAD_SaveSettings");
        flushServers.setTargetTaskId(FlushServerSettings.ID);
        flushServers.setActionName(FlushServerSettings.ACTION_FLUSH_SERVERS);               

        if (dm.getLocalServer().implies(new java.security.AllPermission())) 
        	main.addWebBean(flushServers);        

        // Binds the server collection so the list builds one row per server.
        form.initialize(context, data);

    }

}
