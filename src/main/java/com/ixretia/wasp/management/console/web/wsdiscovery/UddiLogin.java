/*
 * Builds a console page where the user picks one of the configured UDDI registries, enters a
 * username and password, and logs in. When the login action is posted, processPage looks up the
 * registry's URLs through getUddiUrls. It then gets an auth token, from the v2 publish API or from
 * the v3 security API depending on the registry version, and checks the token with a
 * get_registeredInfo call. On success the token and a UddiRegistry description go into the HTTP
 * session, the chosen name goes into the console session, and the task returns. Any failure is
 * shown as an ErrorBean on the same page instead.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery;

import com.ixretia.wasp.management.console.util.uddi.Constants;
import com.ixretia.wasp.management.console.util.uddi.UddiRegistry;
import com.ixretia.wasp.management.console.web.config.ConsoleConfiguration;
import com.ixretia.wasp.management.console.web.config.WsDiscoveryConfiguration;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.Secret;
import com.ixretia.web.webbean.SelectOne;

import org.ixretia.uddi.client.v2.Publish;
import org.ixretia.uddi.client.v2.UDDIPublishStub;
import org.ixretia.uddi.client.v2.struct.AuthToken;
import org.ixretia.uddi.client.v2.struct.Get_authToken;
import org.ixretia.uddi.client.v2.struct.Get_registeredInfo;
import org.ixretia.uddi.client.v3.UDDISecurityStub;
import org.ixretia.uddi.client.v3.UDDI_Publication_PortType;
import org.ixretia.uddi.client.v3.UDDI_Security_PortType;
import org.ixretia.uddi.client.v3.struct.InfoSelection;

public class UddiLogin extends SecureDomainConsoleTask {
    
    public static final String ID = "wsdiscovery.UddiLogin";

    /**
     * Action name bound to the login button; processPage compares the request's "action" parameter
     * against it to decide whether to attempt a login.
     */
    public static final String ACTION_UDDI_LOGIN = "ACTION_UDDI_LOGIN";
    /**
     * HTTP-session keys filled only after a successful login; the stored token is either the v2 or
     * the v3 AuthToken type, depending on the registry version.
     */
    public static final String UDDI_REGISTRY_SPECIFICATION = "UDDI_REGISTRY_SPECIFICATION";
    public static final String AUTH_TOKEN = "AUTH_TOKEN";
    /**
     * Key in the console session, not the HTTP session, that remembers the last successfully used
     * registry name so the dropdown can default to it.
     */
    private String SELECTED_UDDI_REGISTRY = "SELECTED_UDDI_REGISTRY";    

    /**
     * Rebuilds the whole form on every request and only then, if the login action was posted,
     * performs the login, because the request parameter names come from the ids of the beans
     * created here.
     */
    public void processPage() throws WebException {
        Group mainGroup = container.getMainGroup();
        String action = request.getParameter("action");              

        // A missing configuration is reported here; getUddiUrls later relies on it being present.
        WsDiscoveryConfiguration c = ((ConsoleConfiguration) context.getWebConfigurator().getConfiguration()).getWsDiscoveryConfiguration();
        if (c == null) {
            throw new WebException("wsDiscoveryConfiguration not found in console configuration.");
        }

        // Labels and values are both the registry names, so the submitted value is exactly the
        // name that getUddiUrls searches for.
        WsDiscoveryConfiguration.UddiRegistryConfig[] wsDiscoveryConfigs = c.getUddiRegistryConfig();
        String[] labels = new String[wsDiscoveryConfigs.length];
        String[] values = new String[wsDiscoveryConfigs.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = wsDiscoveryConfigs[i].getName();
            labels[i] = wsDiscoveryConfigs[i].getName();
        }
        
        Group uddiAcount = new Group(context);
        uddiAcount.setName("uddiAcount");
        uddiAcount.setCaption("UDDI Registry");
        mainGroup.addWebBean(uddiAcount);

        SelectOne registry = new SelectOne(context);
        registry.setName("uddiRegistry");
        registry.setCaption("UDDI Registry");
        registry.setLabels(labels);
        registry.setValues(values);
        // Defaults to the remembered registry, otherwise to the first configured one; with no
        // registries configured there is no default and the login branch below is skipped.
        if (session.getValue(SELECTED_UDDI_REGISTRY) != null) {
            registry.setDefaultValue(session.getValue(SELECTED_UDDI_REGISTRY).toString());
        } else if (registry.getValues().length > 0) {
            registry.setDefaultValue(values[0]);
        }
        uddiAcount.addWebBean(registry);
        
        Input userName = new Input(context);
        userName.setName("userName");
        userName.setCaption("username");
        userName.setRequired(true);
        uddiAcount.addWebBean(userName);

        Secret password = new Secret(context);
        password.setName("password");
        password.setCaption("password");
        password.setRequired(true);
        uddiAcount.addWebBean(password);

        Control loginButton = new Control(context);
        loginButton.setName("loginButton");
        loginButton.setLabel("Login to UDDI Registry");
        loginButton.setActionName(ACTION_UDDI_LOGIN);
        uddiAcount.addWebBean(loginButton);

        Control editRegistries = new Control(context);
        editRegistries.setName("editRegistries");
        editRegistries.setLabel("Edit UDDI Registries");
        editRegistries.setTargetTaskId("wsdiscovery.ManageUDDIRegistriesTask");
        uddiAcount.addWebBean(editRegistries);
       
        Control back = new Control(context);
        back.setName("back");
        back.setLabel("GL_Back");
        // Targets the session stack level one above the current depth.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        mainGroup.addWebBean(back);

        // Called after all beans are added; it is called again in the catch block so that the
        // added error bean is part of the form.
        form.initialize(context, null);

        // Requires both the login action and at least one configured registry.
        if (ACTION_UDDI_LOGIN.equals(action) && registry.getValues().length > 0) {
            String name = request.getParameter(registry.getId());
            String[] uddiUrls = getUddiUrls(name, context);
            String inqiuryURL = uddiUrls[0];
            String publishURL = uddiUrls[1];
            String webURL = uddiUrls[2];
            // Indexes follow the fixed order returned by getUddiUrls: 0 inquiry, 1 publishing, 2
            // web interface, 3 version as text, 4 security; the version string made by
            // String.valueOf is parsed back, so a configured 3 comes back as 3.
            int version = new Integer(uddiUrls[3]).intValue();
            String securityURL = uddiUrls[4];

            try {
                UddiRegistry registrySpecification = null;
                // The version picks the protocol: registries below VERSION_3 authenticate against
                // the publishing endpoint, the rest against a separate security endpoint.
                if (version < Constants.VERSION_3) {
                    registrySpecification = new UddiRegistry(name, version, webURL, inqiuryURL, publishURL);

                    Publish uddiApiPublishing = UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());

                    AuthToken authToken = uddiApiPublishing.get_authToken(new Get_authToken("2.0", request.getParameter(userName.getId()), request.getParameter(password.getId())));

                    // The result is discarded; the call only confirms that the registry accepts
                    // the token, and if it throws, the token is never stored.
                    Get_registeredInfo getRegisteredInfo = new Get_registeredInfo(authToken.getAuthInfo(), "2.0");
                    uddiApiPublishing.get_registeredInfo(getRegisteredInfo).getBusinessInfoArrayList();

                    httpSession.putValue(AUTH_TOKEN, authToken);

                } else {

                    registrySpecification = new UddiRegistry(name, version, webURL, inqiuryURL, publishURL, securityURL);                    
                    UDDI_Publication_PortType uddiApiPublishing = org.ixretia.uddi.client.v3.UDDIPublishStub.getInstance(registrySpecification.getPublishingUrl());

                    UDDI_Security_PortType security = UDDISecurityStub.getInstance(securityURL);
                    // A null security stub is turned into an exception so that it reaches the
                    // catch block as an ordinary login failure.
                    if(security == null) {
                        throw new Exception("Connection to " + securityURL
                                + " failed.");    
                    }
                    
                    org.ixretia.uddi.client.v3.struct.AuthToken authToken = security.get_authToken(new org.ixretia.uddi.client.v3.struct.Get_authToken(request.getParameter(userName.getId()), request.getParameter(password.getId())));

                    // Same acceptance check as the v2 path, here requesting all registered info.
                    org.ixretia.uddi.client.v3.struct.Get_registeredInfo getRegisteredInfo = new org.ixretia.uddi.client.v3.struct.Get_registeredInfo(InfoSelection.all, authToken.getAuthInfo());
                    uddiApiPublishing.get_registeredInfo(getRegisteredInfo).getBusinessInfoArrayList();

                    httpSession.putValue(AUTH_TOKEN, authToken);
                }

                // Stored after either branch, so both protocol versions share the same session
                // keys.
                httpSession.putValue(UDDI_REGISTRY_SPECIFICATION, registrySpecification);
                session.putValue(SELECTED_UDDI_REGISTRY, request.getParameter(registry.getId()));
                
                // Leaves this task only on success; on failure the user stays on the login page.
                context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
            } catch (Exception e) {
                // Any exception from lookup, stub creation, authentication or the check ends here;
                // the message includes the exception's toString.
                ErrorBean errorBean = new ErrorBean(context);

                if (e != null) {
                    errorBean.setErrorMessage("Login failed: " + e);
                    errorBean.setException(e);
                } else {
                    errorBean.setErrorMessage("Login failed");
                }

                // The error view's back button is disabled, the bean is appended to the existing
                // form, and return ends processing for this request.
                errorBean.setDisableBackButton(true);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
                
                return;                
            }
        }
    }

    /**
     * Searches the configured registries linearly for an exact name match, takes the first match,
     * and returns its five URLs and version in the order processPage indexes them; an unknown name
     * raises a WebException instead of returning null.
     */
    public static String[] getUddiUrls(String registryName, Context context) throws WebException {
        ConsoleConfiguration c = null;
        c = ((ConsoleConfiguration) context.getWebConfigurator().getConfiguration());

        WsDiscoveryConfiguration.UddiRegistryConfig[] wsDiscoveryConfigs = c.getWsDiscoveryConfiguration().getUddiRegistryConfig();
        for (int i = 0; i < wsDiscoveryConfigs.length; i++) {
            WsDiscoveryConfiguration.UddiRegistryConfig wsDiscoveryConfig = wsDiscoveryConfigs[i];
            if (registryName.equals(wsDiscoveryConfig.getName())) {
                return new String[]{wsDiscoveryConfig.getInquiryUrl(), wsDiscoveryConfig.getPublishingUrl(), wsDiscoveryConfig.getWebInterfaceUrl(), String.valueOf(wsDiscoveryConfig.getVersion()), wsDiscoveryConfig.getSecurityUrl()};
            }
        }
        throw new WebException("Unable to find registry " + registryName);
    }
}
