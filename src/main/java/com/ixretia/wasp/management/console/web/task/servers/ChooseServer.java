/*
 * Shows every server known to the domain manager as a sortable table, grouped by domain name, with
 * a choose button on each row. When the choose action comes back, the request's domain and server
 * names become the current selection in the domain manager, and the task returns to its caller. If
 * the current server is not secure, the chosen server's security info service is looked up first.
 * The choice is refused with an error if that server accepts security providers. A failed lookup
 * is also reported as an error.
 */
package com.ixretia.wasp.management.console.web.task.servers;

import com.ixretia.wasp.bc.SysServices;
import com.ixretia.wasp.management.console.web.task.ConsoleTask;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeBoolean;

import org.ixretia.wasp.admin.SecurityInfoService;
import org.ixretia.wasp.webservice.LookupException;

public class ChooseServer extends ConsoleTask
{
    /**
     * One constant is used both as the row control's action name and as the value tested against
     * the request's action parameter, so the two always agree.
     */
    public static final String ACTION_CHOOSE_SERVER = "ACTION_CHOOSE_SERVER";

    public static String ID = "servers.ChooseServer";


    public void processPage() throws WebException {
        // This one array feeds the table rows and is also searched later to find the chosen server
        // for the security check.
        Server servers[] = dm.getServers();

        SortedGroupList serverGroupList = new SortedGroupList(context);
        serverGroupList.setName("serverGroupList");
        serverGroupList.setCaption("Ixretia Servers");
        serverGroupList.setDefaultSortingField("domain.name");
        container.getMainGroup().addWebBean(serverGroupList);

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
        // The boolean alive property is shown as the words online or offline, not as true or
        // false.
        txt.setDataType(new TypeBoolean("online", "offline"));
        serverGroupList.addPaternWebBean(txt);

        WebBeanValue serverDescription = new WebBeanValue(context);
        serverDescription.setName("description");
        serverDescription.setPropertyName("description");
        serverDescription.setCaption("SAD_Description");
        serverGroupList.addPaternWebBean(serverDescription);



        Control choose = new Control(context);
        choose.setName("chooseServer");
        choose.setLabel("Choose Server");
        // Each row's control sends that row's serverName and domain.name values as request
        // parameters named serverName and domainName, which the action handler below reads back.
        choose.addPropertyParameter("serverName", "serverName");
        choose.addPropertyParameter("domainName", "domain.name");
        choose.setActionName(ChooseServer.ACTION_CHOOSE_SERVER);
        serverGroupList.addPaternWebBean(choose);

        // Binds the server array to the list so the pattern beans above are repeated once per
        // server.
        form.initialize(context, servers);

        String action = request.getParameter("action");

        if (ACTION_CHOOSE_SERVER.equals(action)) {
            String domain = request.getParameter("domainName");
            String chosenServerName = request.getParameter("serverName");

            // a secured server can not be chosen while the current server is not secure
            if (!dm.getCurrentServer().isSecure()) {
                for (int i = 0; i < servers.length; i++) {
                    // Both names are matched without regard to case, and every matching entry is
                    // checked; if no entry matches, no check is made and the selection goes ahead.
                    if (domain.equalsIgnoreCase(servers[i].getDomain().getName()) && chosenServerName.equalsIgnoreCase(servers[i].getServerName())) {
                        boolean secured = true;
                        SecurityInfoService securityInfo = null;
                        try {
                            // A lookup failure ends the request with the exception shown in an
                            // error bean, and the selection is left unchanged.
                            securityInfo = (SecurityInfoService) SysServices.lookup(servers[i].getUrl(), "Security Info", "4.6");
                        } catch (LookupException e) {
                            ErrorBean errorBean = new ErrorBean(context);
                            errorBean.setException(e);
                            container.getMainGroup().addWebBean(errorBean);
                            form.initialize(context, null);
                            return;
                        }
                        // Three sources are checked in turn: providers for the mgmt admin
                        // endpoint, then for the admin endpoint, then the defaults. For example,
                        // no providers on either endpoint and no defaults gives secured false, so
                        // the choice is allowed.
                        if (securityInfo.getAcceptingSPForEndpoint("/mgmt/AdminService").length > 0) {
                            secured = true;
                        } else {
                            if (securityInfo.getAcceptingSPForEndpoint("/admin/AdminService").length > 0) {
                                secured = true;
                            } else {
                                if (securityInfo.getDefaultAcceptingSecurityProviders().length > 0) {
                                    secured = true;
                                } else {
                                    secured = false;
                                }
                            }
                        }
                        // The form is re-initialized without data before returning, so the page
                        // shows the error in place of the server table.
                        if (secured) {
                            ErrorBean errorBean = new ErrorBean(context);
                            errorBean.setException(new Exception("It's not possible to choose secure server from unsecure."));
                            container.getMainGroup().addWebBean(errorBean);
                            form.initialize(context, null);
                            return;
                        }
                    }
                }
            }

            // The domain must be switched first, because setCurrentServer is called on whatever
            // getCurrentDomain returns.
            dm.setCurrentDomain(domain);
            dm.getCurrentDomain().setCurrentServer(chosenServerName);

            context.getTaskDispatcher().returnFromTask(
                    1,
                    context,
                    context.getPage(),
                    null);
        }

    }
}
