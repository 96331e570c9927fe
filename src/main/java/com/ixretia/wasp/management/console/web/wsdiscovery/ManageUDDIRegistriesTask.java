/*
 * Console page that lists the configured UDDI registries and lets the user remove one or add a new
 * one. processPage first works out whether the local server's permissions imply AllPermission. It
 * then handles a remove request before reading the registry list, so the rendered list already
 * reflects the removal. Next it builds the sorted list and the add form, whose input is backed by
 * a fresh UddiRegistryConfig. Finally, on an add request, it parses that form into the config,
 * appends it and flushes the configuration, restoring the previous list if the flush fails.
 * Failures on the add path become an ErrorBean on the page.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery;

import com.ixretia.wasp.management.console.web.config.ConsoleConfiguration;
import com.ixretia.wasp.management.console.web.config.WsDiscoveryConfiguration;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeFixedString;
import com.ixretia.wasp.management.console.web.wsdiscovery.webbean.UddiRegistryBean;
import com.ixretia.web.WebException;
import com.ixretia.web.config.ConfigurationException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

import java.security.AllPermission;

/**
 * Web Console task to manage custom UDDI registries
 *
 */
public class ManageUDDIRegistriesTask extends SecureDomainConsoleTask {

    /**
     * Public identifier of this task.
     */
    public static final String ID = "wsdiscovery.ManageUDDIRegistriesTask";

    /**
     * Value of the "action" request parameter sent by the Add Registry control and checked on the
     * add path.
     */
    private static String ACTION_ADD_REGISTRY = "ACTION_ADD_REGISTRY";

    /**
     * Value of the "action" request parameter sent by a row's remove control and checked before
     * rendering.
     */
    private static String ACTION_REMOVE_REGISTRY = "ACTION_REMOVE_REGISTRY";

    public void processPage() throws WebException {
        //get main group
        Group main = container.getMainGroup();

        // EVENT HANDLING
        String action = request.getParameter("action");

        // Starts false and becomes true for a non-secure local server. If a permission collection
        // exists, its answer for AllPermission overrides this, so a non-secure server whose
        // collection lacks AllPermission ends up false.
        boolean impliesAllPermission = false;
        if (dm.getLocalServer() != null && !dm.getLocalServer().isSecure()){
                impliesAllPermission = true;
        }
        
        if (dm != null && dm.getLocalServer() != null && dm.getLocalServer().getPermissionCollection() != null) {
            impliesAllPermission = dm.getLocalServer().getPermissionCollection().implies(new AllPermission());
        }

        // Runs outside the try block further down, so a SecurityException or
        // ConfigurationException here leaves processPage instead of being shown as an ErrorBean.
        if (ACTION_REMOVE_REGISTRY.equals(action)) {
            // Checked on the server as well, because hiding the remove control does not stop a
            // request that carries this action.
            if (!impliesAllPermission){
                throw new SecurityException(
                    new AllPermission().getName() + " permission is needed to configure UDDI registries.");
            }
            removeRegistry(request.getParameter("registryName"));
        }

        // SOME INIT STUFF
        WsDiscoveryConfiguration c = ((ConsoleConfiguration)context.getWebConfigurator().getConfiguration()).getWsDiscoveryConfiguration();
        // Read after any removal above, so the list passed to form initialization no longer holds
        // the removed entries.
        WsDiscoveryConfiguration.UddiRegistryConfig[] uddiRegistryConfigs = c.getUddiRegistryConfig();

        // VIEW RENDERING (PAGE CONTENT)

        // Created UDDI registries list
        SortedGroupList registriesList = new SortedGroupList(context);
        registriesList.setName("registriesList");
        registriesList.setDefaultSortingField("name");
        main.addWebBean(registriesList);

        // Each pattern bean defines one column of a row; its property name selects the value shown
        // in that column.
        WebBeanValue name = new WebBeanValue(context);
        name.setName("name");
        name.setPropertyName("name");
        registriesList.addPaternWebBean(name);

        WebBeanValue inquiryUrl = new WebBeanValue(context);
        inquiryUrl.setName("inquiryUrl");
        inquiryUrl.setCaption("inquiry Url");
        inquiryUrl.setPropertyName("inquiryUrl");
        registriesList.addPaternWebBean(inquiryUrl);

        WebBeanValue publishingUrl = new WebBeanValue(context);
        publishingUrl.setName("publishingUrl");
        publishingUrl.setCaption("publishing Url");
        publishingUrl.setPropertyName("publishingUrl");
        registriesList.addPaternWebBean(publishingUrl);

        WebBeanValue securityUrl = new WebBeanValue(context);
        securityUrl.setName("securityUrl");
        securityUrl.setCaption("Security Url");
        securityUrl.setPropertyName("securityUrl");
        registriesList.addPaternWebBean(securityUrl);

        // The link target comes from webInterfaceUrl, while the label is fixed text from the
        // resource key DS_Web_Interface_Url, so every row shows the same label.
        StaticLink webInterfaceUrlLink = new StaticLink(context);
        webInterfaceUrlLink.setCaption("WWW");
        webInterfaceUrlLink.setPropertyName("webInterfaceUrl");
        webInterfaceUrlLink.setDataType(new TypeString());
        webInterfaceUrlLink.setName("webInterfaceUrl");
        webInterfaceUrlLink.setPropertyLabel("webInterfaceUrl");
        webInterfaceUrlLink.setPropertyLabelDataType(
                new TypeFixedString(context.getResourceBundle().getString("DS_Web_Interface_Url")));
        registriesList.addPaternWebBean(webInterfaceUrlLink);

        WebBeanValue version = new WebBeanValue(context);
        version.setCaption("version");
        version.setName("version");
        version.setPropertyName("version");
        registriesList.addPaternWebBean(version);
        
        
        // The row's name value is sent as the registryName parameter that the remove branch reads,
        // and the browser asks "Delete registry?" before submitting.
        Control remove = new Control(context);
        remove.setName("removeButton");
        remove.addPropertyParameter("registryName", "name");
        remove.setActionName(ACTION_REMOVE_REGISTRY);
        remove.setLabel("remove");
        remove.addJavaScriptChecker(null, "confirmAction", "Delete registry?");

        // add delete link only if permission to the UDDI registry configuration are set
        if (impliesAllPermission) {
            // Without AllPermission the remove column is not rendered at all.
            registriesList.addPaternWebBean(remove);
        }

        // ============================================================================


        // Add Registry group
        Group uddiRegistryGroup = new Group(context);
        uddiRegistryGroup.setName("uddiRegistryGroup");
        uddiRegistryGroup.setCaption("Uddi Registry");
        main.addWebBean(uddiRegistryGroup);

        // A fresh, empty config backs the add form; form parsing fills this same object, which the
        // add path then appends to the configuration.
        UddiRegistryBean addUddiRegistryBean = new UddiRegistryBean(context);
        WsDiscoveryConfiguration.UddiRegistryConfig uddiRegistryConfig = c.newUddiRegistryConfig();
        addUddiRegistryBean.setUddiRegistryConfig(uddiRegistryConfig);
        uddiRegistryGroup.addWebBean(addUddiRegistryBean);

        Control addRegistry = new Control(context);
        addRegistry.setName("removeButton");
        // The button stays visible but disabled; the add path still repeats the permission check
        // on the server.
        if (!impliesAllPermission) {
            addRegistry.setDisabled(true);
        }
        addRegistry.setActionName(ACTION_ADD_REGISTRY);
        addRegistry.setLabel("Add Registry");

        // input validation
        addRegistry.addJavaScriptChecker(addUddiRegistryBean.nameInput, "required");
        addRegistry.addJavaScriptChecker(addUddiRegistryBean.versionInput, "required");
        addRegistry.addJavaScriptChecker(addUddiRegistryBean.versionInput, "int");
        addRegistry.addJavaScriptChecker(addUddiRegistryBean.inquiryUrlInput, "required");
        addRegistry.addJavaScriptChecker(addUddiRegistryBean.inquiryUrlInput, "URL");
        addRegistry.addJavaScriptChecker(addUddiRegistryBean.publishingUrlInput, "required");
        addRegistry.addJavaScriptChecker(addUddiRegistryBean.publishingUrlInput, "URL");
        addRegistry.addJavaScriptChecker(addUddiRegistryBean.webInterfaceUrlInput, "required");
        addRegistry.addJavaScriptChecker(addUddiRegistryBean.webInterfaceUrlInput, "URL");

        uddiRegistryGroup.addWebBean(addRegistry);

        Control back = new Control(context);
        back.setName("back");
        back.setLabel("GL_Back");
        // Returns to the page one level up the session stack.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        uddiRegistryGroup.addWebBean(back);

        // ==========================================================================

        // VIEW DATA INITIALIZATION
        form.initialize(context, uddiRegistryConfigs);


        // Action processing
        try {
            // Entered only for the add action, after the form has been filled with the current
            // list.
            if (ACTION_ADD_REGISTRY.equals(action)) {

            // Thrown inside the try block, so a missing permission appears as an ErrorBean rather
            // than ending the request.
            if (!impliesAllPermission){
                throw new SecurityException(
                    new AllPermission().getName() + " permission is needed to configure UDDI registries.");
            }
                // parse
                form.parse(context);
                // The entry is added in memory before the flush. If the flush throws, the previous
                // list is restored in the loaded configuration.
                WsDiscoveryConfiguration.UddiRegistryConfig[] previousConfigs = c.getUddiRegistryConfig();
                // Appends the object filled by form parsing, the same one bound to the add form.
                c.addUddiRegistryConfig(uddiRegistryConfig);
                // The flag lets the finally block tell success from any throwable. The rollback
                // then runs while the original exception still reaches the catch block below.
                boolean flushed = false;
                try {
                    context.getWebConfigurator().flushConfiguration(); // write down new configuration
                    flushed = true;
                } finally {
                    if (!flushed) {
                        // Clearing and re-adding rebuilds the list in its old order; null entries
                        // in the saved array are not re-added.
                        c.setUddiRegistryConfig(null);
                        for (int i = 0; i < previousConfigs.length; i++) {
                            if (previousConfigs[i] != null) {
                                c.addUddiRegistryConfig(previousConfigs[i]);
                            }
                        }
                    }
                }
              // initialize input for list of registries
                form.initialize(context, c.getUddiRegistryConfig());
            }
        } catch (Exception e) {
            // Any failure from the add path, including the permission check, is shown on the main
            // group instead of being propagated.
            ErrorBean errorBean = new ErrorBean(context, e);
            container.getMainGroup().addWebBean(errorBean);
            // fill already set data into input
            form.initialize(context, null);
        }
    }

    /**
     * Remove registry with given name
     *
     * @param registryName name of registry
     * @throws ConfigurationException
     */
    private void removeRegistry(String registryName) throws ConfigurationException {
        // Creates and attaches an empty discovery configuration when none exists, so the code
        // below always has one to work on.
        ConsoleConfiguration consoleConfiguration =
           (ConsoleConfiguration)context.getWebConfigurator().getConfiguration();
        WsDiscoveryConfiguration c = consoleConfiguration.getWsDiscoveryConfiguration();
        if (c == null) {
            c = consoleConfiguration.newWsDiscoveryConfiguration();
            consoleConfiguration.setWsDiscoveryConfiguration(c);
        }

        // Saved before the list is cleared, because the kept entries are re-added from this array.
        WsDiscoveryConfiguration.UddiRegistryConfig[] uddiRegistryConfigs = c.getUddiRegistryConfig();

        // set new registries
        c.setUddiRegistryConfig(null);
        // The list is rebuilt keeping only entries whose name differs from registryName. Every
        // entry with that name is removed, and null or unnamed entries are dropped too.
        for (int i=0; i<uddiRegistryConfigs.length; i++) {
            // Kept entries retain their order; for example, [a, b, c] with registryName b becomes
            // [a, c].
            WsDiscoveryConfiguration.UddiRegistryConfig uddiRegistryConfig = uddiRegistryConfigs[i];

            if (uddiRegistryConfig != null && 
                    uddiRegistryConfig.getName() != null &&
                    !(registryName.equals(uddiRegistryConfig.getName()))){
                c.addUddiRegistryConfig(uddiRegistryConfig);
            }
        }

        // write down new configuration
        context.getWebConfigurator().flushConfiguration();
    }
}
