/*
 * Shows details of the server the console is connected to. Initialization asks the server's
 * PingService for a version string. On success it shows the server name, URL, secure URL and
 * version in a "serverInfo" group; on failure it shows an ErrorBean instead. The Server comes from
 * the constructor or setServer and is read on each initialization.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.PingService;

public class ServerInfoBean extends WebBeanImpl {
    /** Server. */
    Server server;

    public ServerInfoBean(Context context, Server server) {
        super(context);
        this.server = server;
    }

    /**
     * Initialize bean
     *
     * @param context the Current Context
     * @param userData the User data.
     * @exception InitializationException on error
     *
     */
    protected void initializeBean(Context context, Object userData) throws InitializationException {
        // The children are cleared so that a repeated initialization replaces the earlier content.
        childList.clear();
        PingService service = null;
        String serviceInfo = null;
        try {
            // Any exception, whether from obtaining the PingService or from calling getVersion, is
            // sent to the catch block.
            service = (PingService)server.getApi(PingService.class, false);
            serviceInfo = service.getVersion();
        } catch (Exception ex) {
            final ErrorBean e = new ErrorBean(context);
            e.setName("errorBean");
            // The error bean shows the message with a prefix and carries the exception, with the
            // back button disabled. The base initialization runs before the early return.
            e.setErrorMessage("Unable to initialize PingService:" + ex.getMessage());
            e.setException(ex);
            e.setDisableBackButton(true);
            this.addWebBean(e);
            super.initializeBean(context, userData);
            return;
        }

        WebBeanValue webBean = null;
        // The group and the base initialization happen only when a version string came back. A
        // null version leaves the bean without children.
        if (serviceInfo != null) {

            final Group serverGroup = new Group(context);
            serverGroup.setName("serverInfo");
            serverGroup.setCaption("Current Server Info");
            this.addWebBean(serverGroup);

            webBean = new WebBeanValue(context);
            webBean.setName("curentServerName");
            webBean.setCaption("Server Name");
            webBean.setValue(server.getServerName());
            serverGroup.addWebBean(webBean);

            webBean = new WebBeanValue(context);
            webBean.setName("curentServerURL");
            webBean.setCaption("URL");
            webBean.setValue(server.getUrl());
            serverGroup.addWebBean(webBean);

            webBean = new WebBeanValue(context);
            webBean.setName("curentServerSecureURL");
            webBean.setCaption("Secure URL");
            webBean.setValue(server.getSecureUrl());
            serverGroup.addWebBean(webBean);

            webBean = new WebBeanValue(context);
            webBean.setName("version");
            webBean.setCaption("Ixretia Server version");
            // The version shown is the exact string returned by PingService.getVersion.
            webBean.setValue(serviceInfo);
            serverGroup.addWebBean(webBean);

            super.initializeBean(context, userData);
        }
    }


    /**
     * @return Returns the server.
     */
    public Server getServer() {
        return server;
    }

    /**
     * @param server The server to set.
     */
    public void setServer(final Server server) {
        this.server = server;
    }

}
