/*
 * Builds the page where the user picks a configured UDDI registry and enters a WSDL URL, then, on
 * the "get info" action, hands over to PublishingInfoTask. The choices come from the console's
 * wsDiscovery configuration, with each registry's name used both as label and as value. On the
 * action it stores a UddiRegistry built from that registry's URLs and version in the HTTP session,
 * remembers the chosen name as the next default, and passes the WSDL URL to the new task.
 */
package com.ixretia.wasp.management.console.web.wsdiscovery;

import com.ixretia.wasp.management.console.util.uddi.UddiRegistry;
import com.ixretia.wasp.management.console.web.config.ConsoleConfiguration;
import com.ixretia.wasp.management.console.web.config.WsDiscoveryConfiguration;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;

import java.util.HashMap;
import java.util.Map;

public class SelectRegistryTask extends SecureDomainConsoleTask {
    public static final String ID = "wsdiscovery.SelectRegistryTask";

    public static final String ACTION_GET_INFO = "ACTION_GET_INFO";

    public static final String UDDI_REGISTRY_SPECIFICATION_FIND = "UDDI_REGISTRY_SPECIFICATION_FIND";
    public static final String AUTH_TOKEN = "AUTH_TOKEN";

    /**
     * Session key for the last chosen registry name, used to preselect it on later visits.
     */
    private String SELECTED_UDDI_REGISTRY_FIND = "SELECTED_UDDI_REGISTRY_FIND";
    
    public void processPage() throws WebException {
        Group mainGroup = container.getMainGroup();

        String action = request.getParameter("action");

        WsDiscoveryConfiguration c = ((ConsoleConfiguration) context.getWebConfigurator().getConfiguration()).getWsDiscoveryConfiguration();

        // The page cannot be built without the wsDiscovery section, so it fails outright rather
        // than showing an empty list.
        if (c == null) throw new WebException("wsDiscoveryConfiguration not found in console configuration.");

        // Same WSDL_URL handling as in PublishingInfoTask: a request value is remembered,
        // otherwise the remembered one prefills the input.
        String wsdlUrl = request.getParameter("WSDL_URL");
        if (wsdlUrl == null) wsdlUrl = (String) localSession.getValue("WSDL_URL");
        else localSession.putValue("WSDL_URL", wsdlUrl);

        WsDiscoveryConfiguration.UddiRegistryConfig[] wsDiscoveryConfigs = c.getUddiRegistryConfig();

        // Parallel arrays, one slot per configured registry, so the select list shows registries
        // in configuration order.
        String[] labels = new String[wsDiscoveryConfigs.length];
        String[] values = new String[wsDiscoveryConfigs.length];

        // UDDI account Input Group
        Group uddiAcount = new Group(context);
        uddiAcount.setName("uddiAcount");
        uddiAcount.setCaption("UDDI Registry");
        mainGroup.addWebBean(uddiAcount);

        for (int i = 0; i < values.length; i++) {
            values[i] = wsDiscoveryConfigs[i].getName();
            labels[i] = wsDiscoveryConfigs[i].getName();
        }
        // select one UDDI registry
        SelectOne registry = new SelectOne(context);
        registry.setName("uddiRegistry");
        registry.setCaption("UDDI Registry");
        registry.setLabels(labels);
        registry.setValues(values);
        // The default is the last chosen registry, else the first configured one. With no
        // registries there is no default, and the action below is ignored.
        if (session.getValue(SELECTED_UDDI_REGISTRY_FIND) != null) {
            registry.setDefaultValue(session.getValue(SELECTED_UDDI_REGISTRY_FIND).toString());
        } else if (registry.getValues().length > 0) {
            registry.setDefaultValue(values[0]);
        }
        uddiAcount.addWebBean(registry);

        // wsdl URL text
        Input inputWsdlUrl = new Input(context);
        inputWsdlUrl.setName("inputWsdlUrl");
        inputWsdlUrl.setCaption("WSDL Url");
        inputWsdlUrl.setValue(wsdlUrl);
        inputWsdlUrl.setRequired(true);
        uddiAcount.addWebBean(inputWsdlUrl);

        // Get publishing info Button
        Control getPublishingInfo = new Control(context);
        getPublishingInfo.setName("getPublishingInfo");
        getPublishingInfo.setLabel("Get Publishing Info");
        getPublishingInfo.setActionName(ACTION_GET_INFO);
        // Makes the browser refuse to submit the action while the WSDL URL field is empty.
        getPublishingInfo.addJavaScriptChecker(inputWsdlUrl, "required");
        uddiAcount.addWebBean(getPublishingInfo);

        // UDDI registries Button
        Control editRegistries = new Control(context);
        editRegistries.setName("editRegistries");
        editRegistries.setLabel("Edit UDDI Registries");
        // Opens the registry management task, where the configured registries are edited.
        editRegistries.setTargetTaskId("wsdiscovery.ManageUDDIRegistriesTask");
        uddiAcount.addWebBean(editRegistries);

        Control back = new Control(context);
        back.setName("back");
        back.setLabel("GL_Back");
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        mainGroup.addWebBean(back);

        // Runs before the action is handled, so the form is set up for the page even when the
        // action then dispatches to another task.
        form.initialize(context, null);

        // action getPublishingInfo
        if (ACTION_GET_INFO.equals(action) && registry.getValues().length > 0) {
            // The selected registry name is read back from the request under the select bean's id
            // and resolved to its URLs. Slot 0 is the inquiry URL, slot 1 the publishing URL and
            // slot 3 the version string; slot 2 is not used here.
            String[] uddiUrls = UddiLogin.getUddiUrls(request.getParameter(registry.getId()), context);
            try {
                UddiRegistry registrySpecification = new UddiRegistry();
                registrySpecification.setInquiryUrl(uddiUrls[0]);
                registrySpecification.setPublishingUrl(uddiUrls[1]);
                // The version string must parse as an integer; otherwise the NumberFormatException
                // lands in the catch below and nothing is stored.
                registrySpecification.setVersion(new Integer(uddiUrls[3]));
                // The registry description goes to the HTTP session, where PublishingInfoTask
                // reads it. The selected name goes to session so the next visit preselects it.
                httpSession.putValue(UDDI_REGISTRY_SPECIFICATION_FIND, registrySpecification);
                session.putValue(SELECTED_UDDI_REGISTRY_FIND, request.getParameter(registry.getId()));

                // The WSDL URL is taken from the submitted input field and passed under WSDL_URL,
                // the name PublishingInfoTask looks for.
                Map params = new HashMap();
                params.put("WSDL_URL", request.getParameter(inputWsdlUrl.getId()));
                context.getTaskDispatcher().callNewTask(PublishingInfoTask.ID, context, context.getPage(), params);
            } catch (Exception e) {
                // The form is initialized a second time here, after the error bean joins the main
                // group, and the method returns without dispatching.
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
                return;
            }
        }

    }

}
