/*
 * Shows and saves one security domain's name and description. In edit mode it also lists the
 * domain's servers, with remove, detail and add controls. The domain name and an add-mode flag are
 * kept in the local session, so later requests without parameters keep working on the same domain.
 * A delete-server action is handled before the page is built. A save action parses the form into
 * the domain and adds it to the manager if in add mode. It then redirects back to this task, so
 * the page is rebuilt for the saved domain. Changing actions require the local server to imply
 * AllPermission.
 */
package com.ixretia.wasp.management.console.web.task.servers;

import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.util.SecurityDomain;
import com.ixretia.web.WebException;
import com.ixretia.wasp.management.console.web.webbean.ConditionalWebBean;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.TextArea;
import com.ixretia.web.webbean.WebBeanValue;

import java.security.AllPermission;

public class EditDomain extends SecureDomainConsoleTask {

    public static String ID = "servers.EditDomain";
    public static String ACTION_SAVE = "ACTION_SAVE_DOMAIN";

    /**
     * Sentinel passed as domainName by the add-domain control to request an empty domain.
     */
    public static String NEW_DOMAIN_NAME = "NEW_DOMAIN_NAME";
    public static final String ACTION_DELETE_SERVER = "ACTION_DELETE_SERVER";

    /**
     * Local session key, also stored as its own value, whose presence marks add mode until a save
     * clears it.
     */
    private String ADD_DOMAIN = "ADD_DOMAIN";

    public void processPage() throws WebException {
        Group main = container.getMainGroup();

        String action = request.getParameter("action");
        String domainName = request.getParameter("domainName");

        // A domainName in the request replaces the stored one; without it, the name stored by an
        // earlier request is used.
        if (domainName != null) {
            localSession.putValue("domainName", domainName);
        } else {
            domainName = (String) localSession.getValue("domainName");
        }

        if (ACTION_DELETE_SERVER.equals(action)) {
            if (!dm.getLocalServer().implies(new AllPermission()))
                throw new SecurityException("Only administrator on local server can remove servers.");
            SecurityDomain d = dm.getDomain(domainName);
            String serverName = request.getParameter("serverName");
            // The server is removed only if the domain actually has a server by that name; an
            // unknown name is ignored.
            if (d.getServer(serverName) != null)
                d.removeServer(serverName);
        }

        SecurityDomain domain;

        // In add mode, each request builds a fresh unsaved SecurityDomain. The flag is set so
        // later requests, which no longer carry the sentinel, stay in add mode.
        if (domainName.equals(NEW_DOMAIN_NAME) || localSession.getValue(ADD_DOMAIN) != null) {
            domain = new SecurityDomain("new domain", null, dm);
            localSession.putValue(ADD_DOMAIN, ADD_DOMAIN);
        } else {
            domain = dm.getDomain(domainName);
        }

        boolean addDomain = false;

        if (localSession.getValue(ADD_DOMAIN) != null)
          addDomain = true;

        Group editDomainGroup = new Group(context);
        editDomainGroup.setName("editDomainGroup");
        editDomainGroup.setCaption("Detail");

        main.addWebBean(editDomainGroup);


        Input dName = new Input(context);
        dName.setPropertyName("name");
        dName.setName("dName");
        dName.setCaption("SAD_DomainName");
        editDomainGroup.addWebBean(dName);

        TextArea description = new TextArea(context);
        description.setName("description");
        description.setPropertyName("description");
        description.setCaption("SAD_Description");
        editDomainGroup.addWebBean(description);




        Control save = new Control(context);
        save.setName("save");

        save.addJavaScriptChecker(dName, "required");
        // The save button is only disabled in the browser for non-administrators; the save handler
        // below checks the permission again.
        if (!dm.getLocalServer().implies(new AllPermission()))
          save.setDisabled(true);
        save.addJavaScriptChecker(dName, "required");

        // The button reads Apply changes for an existing domain and Add domain in add mode.
        if (!addDomain)
          save.setLabel("GL_ApplyChanges");
        else
          save.setLabel("SAD_AddDomain");

        save.setActionName(ACTION_SAVE);
        editDomainGroup.addWebBean(save);

        Control back = new Control(context);
        back.setName("back");
        back.setLabel("GL_Cancel");
        // Cancel returns to the session stack level one below the current one.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        editDomainGroup.addWebBean(back);


        // A domain that has not been added yet has no servers, so the server list and its controls
        // appear only in edit mode.
        if (!addDomain) {

            SortedGroupList serverGroupList = new SortedGroupList(context);
            serverGroupList.setName("serverGroupList");
            serverGroupList.setCaption(context.getResourceBundle().getString("SAD_ServersInDomain", domainName));
            serverGroupList.setPropertyName("servers");
            serverGroupList.setDefaultSortingField("serverName");
            main.addWebBean(serverGroupList);

            WebBeanValue txt = new WebBeanValue(context);
            txt.setName("alive");
            txt.setCaption("SAD_Alive");
            txt.setPropertyName("alive");
            serverGroupList.addPaternWebBean(txt);

            WebBeanValue serverName = new WebBeanValue(context);
            serverName.setName("serverName");
            serverName.setCaption("SAD_ServerName");
            serverName.setPropertyName("serverName");
            serverGroupList.addPaternWebBean(serverName);

            WebBeanValue serverDescription = new WebBeanValue(context);
            serverDescription.setName("description");
            serverDescription.setPropertyName("description");
            serverDescription.setCaption("SAD_Description");
            serverGroupList.addPaternWebBean(serverDescription);


            Control control = new Control(context);
            control.setName("removeServer");
            control.setLabel("SAD_Remove");
            control.addPropertyParameter("serverName", "serverName");
            // Each row's remove and detail controls send the server's name and its domain's name,
            // which the delete handler above reads back.
            control.addPropertyParameter("domainName", "domain.name");
            control.addJavaScriptChecker(null, "confirmAction", "SAD_RemoveServer?");

            control.setActionName(EditDomain.ACTION_DELETE_SERVER);

            WebBeanValue noRemoveBean = new WebBeanValue(context);
            noRemoveBean.setValue(context.getResourceBundle().getString("SAD_Can't_remove"));
            noRemoveBean.setCaption("SAD_Remove");
            noRemoveBean.setName("removeServer");

            // the local server can not be removed
            ConditionalWebBean cond = new ConditionalWebBean(context);
            // For each row, the server's local property chooses the bean: true shows the
            // cannot-remove text, false shows the remove control.
            cond.setConditionProperty("local");
            cond.setCaption("SAD_Remove");
            cond.setName("cond");
            cond.setFalseWebBean(control);
            cond.setTrueWebBean(noRemoveBean);
            if (dm.getLocalServer().implies(new AllPermission()))
              serverGroupList.addPaternWebBean(cond);


            control = new Control(context);
            control.setName("editServer");
            control.setLabel("GL_Detail");
            control.addPropertyParameter("serverName", "serverName");
            control.addPropertyParameter("domainName", "domain.name");
            control.setTargetTaskId(EditServer.ID);
            control.setActionName("EDIT_REMOVE_SERVER");
            serverGroupList.addPaternWebBean(control);

            Control addServer = new Control(context);
            addServer.setName("addServer");
            addServer.setLabel("SAD_AddServer");
            addServer.setTargetTaskId(EditServer.ID);
            // The sentinel server name asks EditServer for a new server in this domain.
            addServer.addParameter("serverName", EditServer.NEW_SERVER_NAME);
            addServer.addParameter("domainName", domainName);
            if (dm.getLocalServer().implies(new AllPermission()))
              main.addWebBean(addServer);

            Control flushServers = new Control(context);
            flushServers.setName("flushConfig");
            flushServers.setLabel("SAD_SaveSettings");
            flushServers.setTargetTaskId(FlushServerSettings.ID);
            flushServers.setActionName(FlushServerSettings.ACTION_FLUSH_SERVERS);

            if (dm.getLocalServer().implies(new AllPermission()))
              main.addWebBean(flushServers);
        }

        // Binds the beans to the domain; on a save, this also lets form.parse below write the
        // posted values into this object.
        form.initialize(context, domain);

        if (EditDomain.ACTION_SAVE.equals(action)) {
            if (!dm.getLocalServer().implies(new AllPermission()))
                throw new SecurityException("Only administrator on local server can save this settings.");

            // Posted field values are written into the domain object, for example a new name typed
            // into dName.
            form.parse(context);

            // Re-initializes the form from the updated domain after parsing.
            form.initialize(context, domain);

            // Only in add mode is the new domain handed to the manager; an edited domain is
            // already the manager's own object.
            if (localSession.getValue(ADD_DOMAIN) != null)
                dm.addDomain(domain);
            localSession.removeValue(ADD_DOMAIN);
            // The action parameter is dropped so the redirected request does not save a second
            // time.
            context.getParams().getParameterMap().remove("action");
            // The stored name is updated, so a domain renamed or added as east is loaded by that
            // name after the redirect. With the add flag cleared, it opens in edit mode with its
            // server list.
            localSession.putValue("domainName", domain.getName());

            context.getTaskDispatcher().redirectToTask(EditDomain.ID, context, context.getPage());
        }
    }
}
