/*
 * Builds the admin console page for one service instance and one of its endpoints, and carries out
 * the changes requested from that page. processPage finds the instance and endpoint from request
 * parameters or the local session. It applies state changes and interceptor removal through the
 * current server's AdminService, then fetches fresh data and builds the page: instance info,
 * navigation controls, a paged endpoint list and, for the selected endpoint, groups for
 * invocation, security, UDDI, polymorphism, interceptors, message size and IP filtering.
 * Message-size and IP-filter actions run only after the form is initialized, and on success they
 * strip the action parameter and redirect to this task or to the IP filter task. The instance and
 * endpoint are kept in the local session under "serviceObject" and "serviceEndpointObject", so
 * actions posted back from the page can find them again.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ConditionalWebBean;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.IpFilterRulesBean;
import com.ixretia.wasp.management.console.web.webbean.RemoveInterceptorsListBean;
import com.ixretia.wasp.management.console.web.webbean.ServiceInfoBean;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeServiceEndpointTransportMethod;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeUrl;
import com.ixretia.web.WebException;
import com.ixretia.web.util.PropertyComparator;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeInteger;

import java.util.Arrays;
import java.util.HashMap;

import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.webservice.ServiceState;

public class ServiceManagementTask extends ApplicationsTask {

    /**
     * Task id used by the redirects at the end of processPage to rerun this same page, and by
     * other tasks to navigate here.
     */
    public static String ID = "applications.ServiceManagementTask";

    /**
     * Action name sent by the Choose control in each endpoint row; the chosen endpoint itself
     * arrives as the "serviceEndpointObject" parameter read at the top of processPage.
     */
    public static final String SET_SERVICE_ENDPOINT = "SET_SERVICE_ENDPOINT";

    public static final String ENBLE_POLYMORPHISM = "ENBLE_POLYMORPHISM";

    public static final String DISABLE_POLYMORPHISM = "DISABLE_POLYMORPHISM";

    public static final String ENBLE_MESSAGE_SIZE = "ENBLE_MESSAGE_SIZE";

    public static final String DISABLE_MESSAGE_SIZE = "DISABLE_MESSAGE_SIZE";

    private static final String STORE_INTERCEPTORS = "STORE_INTERCEPTORS";

    /**
     * Labels for the default-policy selector shown when IP filtering is off; they pair by index
     * with IP_DEFAULT_BOOLEAN, so "allowed" submits "true" and "denied" submits "false".
     */
    private static final String[] IP_DEFAULT_STRING = {"allowed", "denied"};

    /**
     * Submitted values for the default-policy selector; only "true" is read as allowing by default
     * when filtering is enabled.
     */
    private static final String[] IP_DEFAULT_BOOLEAN = {"true", "false"};

    private static final String ACTION_ENABLE_IP_FILTER = "ACTION_ENABLE_IP_FILTER";

    private static final String ACTION_DISABLE_IP_FILTER = "ACTION_DISABLE_IP_FILTER";

    /**
     * Runs once per request: resolve instance and endpoint, apply instance-level actions, load
     * data, build all beans, initialize the form, then apply endpoint actions that need the built
     * controls' ids. Each failure path adds an ErrorBean and, except for a few per-group lookups,
     * stops building.
     */
    @Override
    public void processPage() throws WebException {
        try {
            // If the base task fails, only an error bean is shown and the form is initialized with
            // no data; nothing below runs.
            super.processPage();
        } catch (WebException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        String action = context.getParams().getParameter("action");

        // A serviceObject sent with the request wins; otherwise the one stored by an earlier
        // request is reused. It is written back every time, so follow-up posts that carry no
        // instance still find it, and a null result is stored as null.
        ServiceInstance serviceInstance = (ServiceInstance)request.getParameterAsObject("serviceObject");
        if (serviceInstance == null) {
            serviceInstance = (ServiceInstance)localSession.getValue("serviceObject");
        }
        localSession.putValue("serviceObject", serviceInstance);


        // The endpoint is resolved the same way, but it is only written back to the session
        // further down, after a default endpoint may have been picked.
        ServiceEndpointInfo serviceEndpointInfo = (ServiceEndpointInfo)request.getParameterAsObject(
                "serviceEndpointObject");
        if (serviceEndpointInfo == null) {
            serviceEndpointInfo = (ServiceEndpointInfo)localSession.getValue("serviceEndpointObject");
        }

        //  getting AdminService and ServiceInfo objects
        AdminService adminService = null;
        ServiceInstanceInfo serviceInstanceInfo = null;
        ServiceEndpointInfo[] serviceEndpointInfos = null;

        // Every admin call below goes to whichever server the console has currently selected.
        Server server = dm.getCurrentServer();
        adminService = ((AdminService)server.getApi(AdminService.class));


        String state = request.getParameter("SERVICE_INSTANCE_STATE");
        org.ixretia.wasp.admin.Package pckg = null;

        try {
            // The cached endpoint info may be stale, so it is fetched again from the server using
            // its serviceEndpoint key before anything is shown or changed.
            if (serviceEndpointInfo != null) {
                serviceEndpointInfo = adminService.getServiceEndpoint(serviceEndpointInfo.serviceEndpoint);
            }

            // The instance state selector submits "1" to enable, "2" to disable and "3" to stop;
            // any other value is ignored. This runs before getServiceInstance so that the info
            // shown afterwards already reflects the change.
            if (serviceInstance != null && state != null) {
                if ("2".equals(state))
                    adminService.disableServiceInstance(serviceInstance);
                if ("1".equals(state))
                    adminService.enableServiceInstance(serviceInstance);
                if ("3".equals(state))
                    adminService.stopServiceInstance(serviceInstance);
            }

            //  getting serviceInstanceInfo object
            serviceInstanceInfo = adminService.getServiceInstance(serviceInstance);
            pckg = adminService.getPackage(serviceInstance);

            // Interceptor removal needs a known endpoint, so it only works once an endpoint came
            // from the request or session; on the first visit to the page it is skipped.
            if (serviceEndpointInfo != null && action != null) {
                if ("REMOVE_INTERCEPTOR".equals(action)) {
                    // The interceptor to remove is passed as an object parameter; when it is
                    // missing, nothing is removed.
                    InterceptorInfo interceptorInfo = (InterceptorInfo)request.getParameterAsObject("INTERCEPTOR_NAME");
                    if (interceptorInfo != null)
                        adminService.interceptorControl(serviceEndpointInfo.serviceEndpoint,
                                1024, interceptorInfo);
                }

            }

            //  getting service endpoints
            serviceEndpointInfos = adminService.getServiceInstanceEndpoints(serviceInstance);

            // With no endpoint selected yet, the list is sorted by path and the first one becomes
            // the selection; for paths "/b" and "/a" the "/a" endpoint is chosen. The sorted array
            // is also the data later handed to form.initialize.
            if (serviceEndpointInfo == null && serviceEndpointInfos != null && serviceEndpointInfos.length > 0) {
                // set serviceEndpointInfo
                Arrays.sort(serviceEndpointInfos, new PropertyComparator("serviceEndpoint.path"));
                serviceEndpointInfo = serviceEndpointInfos[0];
            }
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }
        // Created up front so the IP-filter enable handler at the end always has a selector to
        // read its id from; the enable branch below replaces it with the configured one.
        SelectOne ipDefaultAllowedCheckBox = new SelectOne(context);


        //  generate input fileds ...
        Group main = container.getMainGroup();

        //  show service info
        ServiceInfoBean serviceInstanceInfoBean = new ServiceInfoBean(context);
        serviceInstanceInfoBean.setName("serviceInstanceInfoBean");
        serviceInstanceInfoBean.setCaption("Service instance info");
        // The info bean also renders the state selector whose value comes back as
        // SERVICE_INSTANCE_STATE.
        serviceInstanceInfoBean.setShowStateControl(true);
        serviceInstanceInfoBean.setServiceInstanceInfo(serviceInstanceInfo);
        main.addWebBean(serviceInstanceInfoBean);

        //  show monitoring
        Control monitoringControl = new Control(context);
        monitoringControl.setName("monitoring");
        monitoringControl.setLabel("Monitoring");
        monitoringControl.setTargetTaskId(ServiceMonitoringTask.ID);
        // Uses the same target depth as the Back control, and passes both the endpoint and the
        // instance so the monitoring task gets the current selection.
        monitoringControl.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        monitoringControl.addParameter("serviceEndpointObject", serviceEndpointInfo);
        monitoringControl.addParameter("serviceObject", serviceInstance);
        main.addWebBean(monitoringControl);

        Control packageDetail = new Control(context);
        packageDetail.setName("packageDetail");
        packageDetail.setLabel("Package detail");
        packageDetail.setTargetTaskId(PackageDetailTask.ID);
        packageDetail.addParameter("packageObject", pckg);
        // Without a package for this instance, the Package detail control is still shown but
        // cannot be used.
        if (pckg == null)
            packageDetail.setDisabled(true);
        main.addWebBean(packageDetail);

        Control serviceSetAclControl = null;
        // ACL controls exist only when the security_web plugin is installed, and they are disabled
        // unless the current server is secure.
        if (context.getWebConfigurator().hasPlugin("security_web")) {
            serviceSetAclControl = new Control(context);
            serviceSetAclControl.setName("setServiceInstanceACL");
            serviceSetAclControl.setLabel("Set service instance ACL");
            serviceSetAclControl.addParameter("Object", serviceInstance);
            serviceSetAclControl.setTargetTaskId("applications.ACLPermissions");
            serviceSetAclControl.setDisabled(! this.dm.getCurrentServer().isSecure());
            main.addWebBean(serviceSetAclControl);
        }

        // Stored now, after the default pick, so the next request keeps the same endpoint even
        // when it sends none.
        localSession.putValue("serviceEndpointObject", serviceEndpointInfo);

        serviceInstanceInfoBean.setServiceInstanceInfo(serviceInstanceInfo);

        // Most endpoint controls below follow this rule and are disabled or left out while the
        // instance is DISABLED.
        monitoringControl.setDisabled(serviceInstanceInfo.state == ServiceState.DISABLED);

        // Declared outside the endpoint branch because the message-size handler after
        // form.initialize reads this input's id. messageSize starts at -1, which is shown when no
        // size is known.
        Input inputMessageSize = new Input(context);
        int messageSize = -1;
        InterceptorInfo[] interceptorInfos = null;

        // The whole endpoint section needs both a selected endpoint and a non-empty list;
        // otherwise the page holds only the instance info, the navigation controls and Back.
        if (serviceEndpointInfo != null && serviceEndpointInfos != null && serviceEndpointInfos.length > 0) {
            // show list of all endpoints - sorted kind of list whith one choose from

            SortedGroupList serviceEndpointList = new SortedGroupList(context);
            serviceEndpointList.setName("serviceEndpoint");
            // Shows 20 endpoints per page and sorts by path by default, the same key used to pick
            // the default endpoint.
            serviceEndpointList.setPageSize(20);
            serviceEndpointList.setMultipage(true);
            serviceEndpointList.setDefaultSortingField("serviceEndpoint.path");
            main.addWebBean(serviceEndpointList);

            WebBeanValue serviceEndpointNameBean = new WebBeanValue(context);
            serviceEndpointNameBean.setCaption("Path");
            serviceEndpointNameBean.setName("path");
            serviceEndpointNameBean.setPropertyName("serviceEndpoint.path");
            serviceEndpointList.addPaternWebBean(serviceEndpointNameBean);

            // Both the link target and its label are the endpoint rendered through TypeUrl.
            StaticLink wsdlLink = new StaticLink(context);
            wsdlLink.setCaption("Url");
            wsdlLink.setName("url");
            wsdlLink.setPropertyName("serviceEndpoint");
            wsdlLink.setPropertyLabel("serviceEndpoint");
            wsdlLink.setDataType(new TypeUrl(context));
            wsdlLink.setPropertyLabelDataType(new TypeUrl(context));
            serviceEndpointList.addPaternWebBean(wsdlLink);

            WebBeanValue transportMethodBean = new WebBeanValue(context);
            transportMethodBean.setHint("Transport method");
            transportMethodBean.setCaption("Method");
            transportMethodBean.setName("transportMethodBean");
            transportMethodBean.setPropertyName("serviceEndpoint.transportMethod");
            transportMethodBean.setDataType(new TypeServiceEndpointTransportMethod());
            serviceEndpointList.addPaternWebBean(transportMethodBean);

            // Two Choose controls differ only in their disabled flag; the conditional bean below
            // picks one per row by comparing the row's serviceEndpoint with the selected one, so
            // the selected row gets the disabled copy.
            Control trueChooseEndpointControl = new Control(context);
            trueChooseEndpointControl.setName("setEndpoint");
            trueChooseEndpointControl.setLabel("GL_Choose");
            trueChooseEndpointControl.setActionName(SET_SERVICE_ENDPOINT);
            trueChooseEndpointControl.addPropertyParameter("serviceEndpointObject", ".");
            trueChooseEndpointControl.setDisabled(true);

            Control falseChooseEndpointControl = new Control(context);
            falseChooseEndpointControl.setName("setEndpoint");
            falseChooseEndpointControl.setLabel("GL_Choose");
            falseChooseEndpointControl.setActionName(SET_SERVICE_ENDPOINT);
            falseChooseEndpointControl.addPropertyParameter("serviceEndpointObject", ".");
            falseChooseEndpointControl.setDisabled(false);

            ConditionalWebBean conditionalWebBean = new ConditionalWebBean(context);
            conditionalWebBean.setTrueWebBean(trueChooseEndpointControl);
            conditionalWebBean.setFalseWebBean(falseChooseEndpointControl);
            conditionalWebBean.setConditionProperty("serviceEndpoint");
            if (serviceEndpointInfo != null && serviceEndpointInfo.serviceEndpoint != null)
                conditionalWebBean.setConditionValue(serviceEndpointInfo.serviceEndpoint);
            serviceEndpointList.addPaternWebBean(conditionalWebBean);

            // show details of selected endpoint
            Group polymorphismGroup = new Group(context);
            polymorphismGroup.setName("polymorphismGroup");
            polymorphismGroup.setCaption("Polymorphism");


            // polymorphism is offered only for POST (transport method 2) endpoints
            if (serviceInstanceInfo.state != ServiceState.DISABLED
                && serviceEndpointInfo.serviceEndpoint.transportMethod == 2) {

                // Enable or disable is applied first, and only then is the current setting read
                // back, so the control built below already shows the result of this request's
                // action.
                boolean isPolymorphism = false;

                try {
                    if (ENBLE_POLYMORPHISM.equals(action))
                        adminService.polymorphismControl(serviceEndpointInfo.serviceEndpoint,
                                2);

                    if (DISABLE_POLYMORPHISM.equals(action))
                        adminService.polymorphismControl(serviceEndpointInfo.serviceEndpoint,
                                4);

                    isPolymorphism = adminService.polymorphismControl(serviceEndpointInfo.serviceEndpoint,
                            32);
                } catch (Exception e) {
                    // prepare short error messge
                    String messageAux = e.getMessage();
                    if (messageAux != null) {
                        int index = messageAux.indexOf("\n===");
                        if (index > 0)
                            messageAux = messageAux.substring(0, index);
                    }
                    WebBeanValue exceptionBeanP = new WebBeanValue(context);
                    exceptionBeanP.setName("exceptionP");
                    exceptionBeanP.setCaption("Warning");
                    exceptionBeanP.setValue(messageAux);
                    polymorphismGroup.addWebBean(exceptionBeanP);
                }

                // Only the control that would change the current setting is shown: Disable when
                // polymorphism is on, Enable when it is off.
                if (isPolymorphism) {

                    Control disablePolymorphismControl = new Control(context);
                    disablePolymorphismControl.setName("disablePolymorphism");
                    disablePolymorphismControl.setLabel("GL_Disable");
                    disablePolymorphismControl.setActionName(DISABLE_POLYMORPHISM);
                    disablePolymorphismControl.setDisabled(serviceInstanceInfo.state == ServiceState.DISABLED);

                    polymorphismGroup.addWebBean(disablePolymorphismControl);
                } else {
                    Control enablePolymorphismControl = new Control(context);
                    enablePolymorphismControl.setName("enablePolymorphism");
                    enablePolymorphismControl.setLabel("GL_Enable");
                    enablePolymorphismControl.setActionName(ENBLE_POLYMORPHISM);
                    enablePolymorphismControl.setDisabled(serviceInstanceInfo.state == ServiceState.DISABLED);

                    polymorphismGroup.addWebBean(enablePolymorphismControl);
                }
            }

            Group perServiceEndpointGroup = new Group(context);
            perServiceEndpointGroup.setName("perServiceEndpointGroup");
            perServiceEndpointGroup.setCaption("Service endpoint");

            main.addWebBean(perServiceEndpointGroup);

            WebBeanValue serEndpointNameBean = new WebBeanValue(context);
            serEndpointNameBean.setCaption("Path");
            serEndpointNameBean.setName("path");
            serEndpointNameBean.setValue(serviceEndpointInfo.serviceEndpoint.path);
            perServiceEndpointGroup.addWebBean(serEndpointNameBean);

            WebBeanValue serEndpointTransportMethodBean = new WebBeanValue(context);
            serEndpointTransportMethodBean.setCaption("Transport method");
            serEndpointTransportMethodBean.setName("transportMethod");
            // Any transport method other than 2 is labelled GET.
            serEndpointTransportMethodBean.setValue(serviceEndpointInfo.serviceEndpoint.transportMethod == 2
                ? "POST" : "GET");
            perServiceEndpointGroup.addWebBean(serEndpointTransportMethodBean);


            Group invocationGroup = new Group(context);
            invocationGroup.setName("invocationGroup");
            invocationGroup.setCaption("Invocation Console");

            perServiceEndpointGroup.addWebBean(invocationGroup);
            StaticLink invocationConsoleLink = new StaticLink(context);
            invocationConsoleLink.setName("invocationConsoleLink");
            invocationConsoleLink.setTargetFrame("invocationConsole");

            // invocation console on the local server, pointed at the endpoint WSDL of the current server
            StringBuffer wsdlUrl = new StringBuffer(dm.getLocalServer().getUrl());
            wsdlUrl.append("/invocationConsole").append("?").append("p.wsdlUrl").append("=").append(
                dm.getCurrentServer().getUrl()).append(serviceEndpointInfo.serviceEndpoint.path);
            if (!serviceEndpointInfo.serviceEndpoint.path.endsWith("/")) {
                wsdlUrl.append("/");
            }
            wsdlUrl.append("wsdl");

            invocationConsoleLink.setTargetUrl(wsdlUrl.toString());
            invocationConsoleLink.setCaption("Invocation Console");

            invocationGroup.addWebBean(invocationConsoleLink);

            // Security stuff
            Group securityGroup = new Group(context);
            securityGroup.setName("securityGroup");
            securityGroup.setCaption("Security");
            perServiceEndpointGroup.addWebBean(securityGroup);

            if (context.getWebConfigurator().hasPlugin("security_web")) {
                Control securityControl = new Control(context);
                securityControl.setName("setSecurity");
                securityControl.setLabel("Set endpoint security");
                securityControl.addParameter(
                        "SERVICE_ENDPOINT_OBJECT", serviceEndpointInfo.serviceEndpoint);
                securityControl.setTargetTaskId("applications.ServiceSecurityTask");
                securityGroup.addWebBean(securityControl);

            }

            // endpoint security
            if (context.getWebConfigurator().hasPlugin("security_web")) {
                Control serviceEndpointSetAclControl = new Control(context);
                serviceEndpointSetAclControl.setName("setACL");
                serviceEndpointSetAclControl.setLabel("Set endpoint ACL");
                serviceEndpointSetAclControl.addParameter("Object",
                        serviceEndpointInfo.serviceEndpoint);
                serviceEndpointSetAclControl.setTargetTaskId("applications.ACLPermissions");
                serviceEndpointSetAclControl.setDisabled(! this.dm.getCurrentServer().isSecure());
                securityGroup.addWebBean(serviceEndpointSetAclControl);
            }

            if (context.getWebConfigurator().hasPlugin("security_web")) {
                Control aclControl = new Control(context);
                aclControl.setName("aclControl");
                aclControl.setLabel("Set endpoint method ACL");
                aclControl.addParameter(
                        "SERVICE_ENDPOINT_OBJECT", serviceEndpointInfo.serviceEndpoint);
                aclControl.setTargetTaskId("applications.ServiceACLTask");
                // Method ACLs additionally need the instance not to be DISABLED, unlike the
                // endpoint ACL control above.
                aclControl.setDisabled((!this.dm.getCurrentServer().isSecure()) || (serviceInstanceInfo.state == ServiceState.DISABLED));
                securityGroup.addWebBean(aclControl);
            }


            // With the wsdiscovery_web plugin, three UDDI tasks are offered, each given the same
            // WSDL_URL and SERVICE_URL values, which are both derived from the endpoint through
            // TypeUrl.
            if (context.getWebConfigurator().hasPlugin("wsdiscovery_web")) {

                Group uddiGroup = new Group(context);
                uddiGroup.setName("uddi");
                uddiGroup.setCaption("Uddi");
                perServiceEndpointGroup.addWebBean(uddiGroup);


                Control    uddiControl = new Control(context);
                uddiControl.setName("uddi");
                uddiControl.setLabel("UDDI");
                uddiControl.addParameter("WSDL_URL", (new TypeUrl(context)).objectToWeb(serviceEndpointInfo.serviceEndpoint));
                uddiControl.addParameter("SERVICE_URL", new TypeUrl(context, true).objectToWeb(serviceEndpointInfo.serviceEndpoint));
                uddiControl.setTargetTaskId("wsdiscovery.PublishTask");
                uddiGroup.addWebBean(uddiControl);

                Control unpublish = new Control(context);
                unpublish.setName("unpublish");
                unpublish.setLabel("Unpublish from UDDI");
                unpublish.addParameter("WSDL_URL", (new TypeUrl(context)).objectToWeb(serviceEndpointInfo.serviceEndpoint));
                unpublish.addParameter("SERVICE_URL", new TypeUrl(context, true).objectToWeb(serviceEndpointInfo.serviceEndpoint));
                unpublish.setTargetTaskId("wsdiscovery.UnpublishTask");
                uddiGroup.addWebBean(unpublish);

                Control    publishingInfo = new Control(context);
                publishingInfo.setName("publishingInfo");
                publishingInfo.setLabel("Get Publishing Info");
                publishingInfo.addParameter("WSDL_URL", (new TypeUrl(context)).objectToWeb(serviceEndpointInfo.serviceEndpoint));
                publishingInfo.addParameter("SERVICE_URL", new TypeUrl(context, true).objectToWeb(serviceEndpointInfo.serviceEndpoint));
                publishingInfo.setTargetTaskId("wsdiscovery.SelectRegistryTask");
                uddiGroup.addWebBean(publishingInfo);
            }

            // Added only for transport method 2; for a DISABLED instance the group is added but
            // holds no controls.
            if (2 == serviceEndpointInfo.serviceEndpoint.transportMethod)
                perServiceEndpointGroup.addWebBean(polymorphismGroup);

            //interceptors
            Group interceptorsGroup = new Group(context);
            RemoveInterceptorsListBean interceptorsListBean = new RemoveInterceptorsListBean(context);


            // Store is applied during page building, so a failure here drops the rest of the page
            // and shows only what has been added so far plus the error.
            if (STORE_INTERCEPTORS.equals(action)) {
                try {
                    adminService.interceptorControl(serviceEndpointInfo.serviceEndpoint, 16384,
                            null);
                } catch (Exception e) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e);
                    container.getMainGroup().addWebBean(errorBean);
                    form.initialize(context, null);
                    return;
                }
            }

            interceptorsGroup.setName("Interceptors");
            interceptorsGroup.setCaption("Interceptors");
            interceptorsGroup.setPropertyObject(interceptorInfos);

            perServiceEndpointGroup.addWebBean(interceptorsGroup);

            Control addInterceptorControl = new Control(context);
            addInterceptorControl.setName("addInterceptor");
            addInterceptorControl.setLabel("GL_Add");
            addInterceptorControl.addParameter(AddInterceptorTask.SERVICE_ENDPOINT_OBJECT,
                    serviceEndpointInfo.serviceEndpoint);
            addInterceptorControl.setTargetTaskId(AddInterceptorTask.ID);
            // Add and Store are left out entirely, not just disabled, while the instance is DISABLED.
            if (serviceInstanceInfo.state != ServiceState.DISABLED) {
                interceptorsGroup.addWebBean(addInterceptorControl);
            }

            Control storeInterceptorsControl = new Control(context);
            storeInterceptorsControl.setName("storeInterceptors");
            storeInterceptorsControl.setLabel("Store");
            storeInterceptorsControl.addParameter(AddInterceptorTask.SERVICE_ENDPOINT_OBJECT,
                    serviceEndpointInfo.serviceEndpoint);
            storeInterceptorsControl.setActionName(STORE_INTERCEPTORS);
            if (serviceInstanceInfo.state != ServiceState.DISABLED) {
                interceptorsGroup.addWebBean(storeInterceptorsControl);
            }

            // The size is read only for an instance that is not DISABLED; a failing read shows an
            // error inside the endpoint group and building continues.
            Group messageSizeGroup = new Group(context);
            messageSizeGroup.setName("messageSizeGroup");
            messageSizeGroup.setCaption("Message size");

            perServiceEndpointGroup.addWebBean(messageSizeGroup);

            // messageSize stays -1 when the instance is DISABLED or the query fails. The field then shows
            // "-1" and no Disable control is added.
            try {
                if (serviceInstanceInfo.state != ServiceState.DISABLED) {
                    messageSize = adminService.messageSizeInterceptorControl(serviceEndpointInfo.serviceEndpoint,
                            32, 0);

                }
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                perServiceEndpointGroup.addWebBean(errorBean);
            }

            inputMessageSize.setValue(Integer.toString(messageSize));

            inputMessageSize.setCaption("Message size");
            inputMessageSize.setName("MessageSize");
            inputMessageSize.setDataType(new TypeInteger());
            messageSizeGroup.addWebBean(inputMessageSize);

            //  set values for field
            inputMessageSize.setValue(String.valueOf(messageSize));

            //Enable and disable MessageSize interceptor
            Control enableMessegeSizeControl = new Control(context);
            enableMessegeSizeControl.setName("enableMessegeSize");
            enableMessegeSizeControl.setLabel("GL_Enable");
            enableMessegeSizeControl.setActionName(ENBLE_MESSAGE_SIZE);
            // Before the Enable action is submitted, the size field must be filled in and hold an
            // integer.
            enableMessegeSizeControl.addJavaScriptChecker(inputMessageSize, "required");
            enableMessegeSizeControl.addJavaScriptChecker(inputMessageSize, "int");
            enableMessegeSizeControl.setDisabled(serviceInstanceInfo.state == ServiceState.DISABLED);
            messageSizeGroup.addWebBean(enableMessegeSizeControl);

            // Disable is offered only when a size was read from the server.
            if (messageSize != -1) {
                Control disableMessegeSizeControl = new Control(context);
                disableMessegeSizeControl.setName("disableMessegeSize");
                disableMessegeSizeControl.setLabel("GL_Disable");
                disableMessegeSizeControl.setActionName(DISABLE_MESSAGE_SIZE);
                disableMessegeSizeControl.setDisabled(serviceInstanceInfo.state == ServiceState.DISABLED);
                messageSizeGroup.addWebBean(disableMessegeSizeControl);
            }


            // Skipped when the instance is DISABLED. interceptorInfos then stays null and no list bean is
            // added.
            try {
                if (serviceInstanceInfo.state != ServiceState.DISABLED) {
                    interceptorInfos = adminService.interceptorControl(serviceEndpointInfo.serviceEndpoint,
                            32, null);
                }

                if (interceptorInfos != null) {
                    interceptorsListBean.setInterceptorInfos(interceptorInfos);
                }
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                perServiceEndpointGroup.addWebBean(errorBean);
            }

            // Without a list from the server, the Interceptors group shows only its Add and Store
            // controls, or nothing for a DISABLED instance.
            if (interceptorInfos != null) {
                interceptorsListBean.setName("interceptorsList");
                interceptorsListBean.setInterceptorInfos(interceptorInfos);
                interceptorsGroup.addWebBean(interceptorsListBean);
            }

            Group ipFilteringGroup = new Group(context);
            ipFilteringGroup.setName("ipFilteringGroup");
            ipFilteringGroup.setCaption("IP filtering");

            perServiceEndpointGroup.addWebBean(ipFilteringGroup);

            IpFilterInfo ipFilterInfo = null;
            IpFilterRule[] ipFilterRules = null;

            // Unlike the interceptor and message-size reads, this one runs even for a DISABLED
            // instance, and its failure is reported in the main group without stopping the page.
            try {
                ipFilterInfo = adminService.ipFilterInterceptorControl(serviceEndpointInfo.serviceEndpoint,
                        32, false, null);
            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                container.getMainGroup().addWebBean(errorBean);
            }

            if (ipFilterInfo != null)
                ipFilterRules = ipFilterInfo.ipFilterRules;

            // Filtering counts as enabled exactly when the server returned filter info; a failed
            // lookup therefore shows the Enable controls.
            boolean ipFilteringEnabled = false;
            if (ipFilterInfo == null)
                ipFilteringEnabled = false;
            else
                ipFilteringEnabled = true;

            if (ipFilteringEnabled) {
                IpFilterRulesBean ipFilterRulesBean = new IpFilterRulesBean(context);
                // Rules are shown read-only here; editing happens in the IP filter task reached
                // through the Edit control below.
                ipFilterRulesBean.setEditable(false);
                ipFilterRulesBean.setIpFilterRules(ipFilterRules);
                ipFilteringGroup.addWebBean(ipFilterRulesBean);

                // Disable IP filtering control
                Control ipFilterDisableControl = new Control(context);
                ipFilterDisableControl.setName("ipFilterDisableControl");
                ipFilterDisableControl.setLabel("GL_Disable");
                ipFilterDisableControl.setActionName(ACTION_DISABLE_IP_FILTER);
                ipFilterDisableControl.setDisabled(serviceInstanceInfo.state == ServiceState.DISABLED);
                ipFilteringGroup.addWebBean(ipFilterDisableControl);

                // Edit IP Rules control
                Control ipFilterEditControl = new Control(context);
                ipFilterEditControl.setName("ipFilterEditControl");
                ipFilterEditControl.setLabel("IP_Edit_Rules");
                ipFilterEditControl.setTargetTaskId(ServiceIPFilterTask.ID);
                ipFilterEditControl.addParameter("SERVICE_ENDPOINT_OBJECT", serviceEndpointInfo.serviceEndpoint);
                ipFilterEditControl.setDisabled(serviceInstanceInfo.state == ServiceState.DISABLED);
                ipFilteringGroup.addWebBean(ipFilterEditControl);

            } else {
                //  Enable IP filtering control
                Control ipFilterEnableControl = new Control(context);
                ipFilterEnableControl.setName("ipFilterEnableControl");
                ipFilterEnableControl.setLabel("GL_Enable");
                ipFilterEnableControl.setActionName(ACTION_ENABLE_IP_FILTER);
                ipFilterEnableControl.setDisabled(serviceInstanceInfo.state == ServiceState.DISABLED);
                ipFilteringGroup.addWebBean(ipFilterEnableControl);

                // Replaces the placeholder created at the top, so the enable handler reads the
                // submitted choice from this selector's id.
                ipDefaultAllowedCheckBox = new SelectOne(context);
                ipDefaultAllowedCheckBox.setName("ipFilterChooseDefault");
                ipDefaultAllowedCheckBox.setLabels(IP_DEFAULT_STRING);
                ipDefaultAllowedCheckBox.setValues(IP_DEFAULT_BOOLEAN);
                ipDefaultAllowedCheckBox.setCaption("By default, request from all IP adresses will be");
                // Pre-selects "allowed", the label paired with "true".
                ipDefaultAllowedCheckBox.setDefaultValue("true");
                ipFilteringGroup.addWebBean(ipDefaultAllowedCheckBox);
            }
        }


        Control back = new Control(context);
        back.setName("Back");
        back.setLabel("GL_Back");
        // Returns one level up the session stack.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);

        main.addWebBean(back);

        // The sorted endpoint array is the data for the endpoint list; this runs before the
        // actions below, which rely on the ids of inputMessageSize and the IP selector.
        form.initialize(context, serviceEndpointInfos);

        try {
            if (ENBLE_MESSAGE_SIZE.equals(action)) {
                // A missing or non-numeric size makes parseInt throw, which the catch below turns
                // into an error bean.
                messageSize = Integer.parseInt(request.getParameter(inputMessageSize.getId()));
                adminService.messageSizeInterceptorControl(serviceEndpointInfo.serviceEndpoint,
                        128, messageSize);

                interceptorInfos = adminService.interceptorControl(serviceEndpointInfo.serviceEndpoint,
                        32, null);

                // The action is removed before redirecting because the rerun of this task reads
                // "action" from these params at the top and would otherwise apply it again.
                context.getParams().getParameterMap().remove("action");
                context.getTaskDispatcher().redirectToTask(ID, context, context.getPage());
            } else if (DISABLE_MESSAGE_SIZE.equals(action)) {
                adminService.messageSizeInterceptorControl(serviceEndpointInfo.serviceEndpoint,
                        1024, 0);

                interceptorInfos = adminService.interceptorControl(serviceEndpointInfo.serviceEndpoint,
                        32, null);

                context.getParams().getParameterMap().remove("action");
                context.getTaskDispatcher().redirectToTask(ID, context, context.getPage());
            }
        } catch (Exception e) {
            // A failed message-size change replaces the page data with an error and a form
            // initialized with no data.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        try {
            if (ACTION_DISABLE_IP_FILTER.equals(action)) {
                adminService.ipFilterInterceptorControl(serviceEndpointInfo.serviceEndpoint,
                        1024, false, null);

                context.getParams().getParameterMap().remove("action");
                context.getTaskDispatcher().redirectToTask(ID, context, context.getPage());
            } else if (ACTION_ENABLE_IP_FILTER.equals(action)) {
                // Only the exact value "true" enables filtering with requests allowed by default;
                // a missing value or anything else means denied.
                String defaultAllowedParam = request.getParameter(ipDefaultAllowedCheckBox.getId());
                boolean defaultAllowed = false;
                if ((defaultAllowedParam != null) && (defaultAllowedParam.equals("true"))) {
                    defaultAllowed = true;
                }

                adminService.ipFilterInterceptorControl(serviceEndpointInfo.serviceEndpoint,
                        128, defaultAllowed, null);

                context.getParams().getParameterMap().remove("action");
                // After enabling, the IP filter task is opened for this endpoint so its rules can
                // be set up right away.
                HashMap map = new HashMap();
                map.put("SERVICE_ENDPOINT_OBJECT", serviceEndpointInfo.serviceEndpoint);
                context.getTaskDispatcher().callNewTask(ServiceIPFilterTask.ID, context, context.getPage(), map);
            }
        } catch (Exception e) {
            // Unlike the message-size handler, an IP-filter failure keeps the endpoint list as
            // form data when it initializes the form again.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, serviceEndpointInfos);
        }
    }
}
