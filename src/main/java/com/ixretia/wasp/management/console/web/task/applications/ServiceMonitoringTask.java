/*
 * Builds the console page that monitors one deployed service instance. The page shows the
 * instance's details and a table of its endpoints. For the selected endpoint it adds debug,
 * performance and data-throughput controls, along with their current figures. All the work happens
 * in processPage. It first restores the service and endpoint from the request or the session. It
 * then applies any requested action through the current server's AdminService API. Finally it
 * reads state back from the server, so the page shows the effect of that action. The chosen
 * endpoint is written back to the session, so the buttons on the next request act on it. A failure
 * while getting the API, running an action or loading the instance ends the request early with an
 * error bean.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.ConditionalWebBean;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.ServiceInfoBean;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeDebugUrl;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeServiceEndpointTransportMethod;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeTime;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeUrl;
import com.ixretia.web.WebException;
import com.ixretia.web.util.PropertyComparator;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanValue;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;
import org.ixretia.wasp.mgmt.AdminService;

/**
 * Console task whose page is assembled entirely in processPage. It uses the context, request,
 * localSession, container, form and dm members it inherits rather than declares.
 */
public class ServiceMonitoringTask extends ApplicationsTask {

    /**
     * Identifier that other tasks' controls use as their target task id, in the same way this
     * class targets ServiceManagementTask.ID and PackageDetailTask.ID.
     */
    public static String ID = "applications.ServiceMonitoringTask";


    /**
     * Action name carried by each row's Choose control. The actual selection travels in the
     * serviceEndpointObject parameter, which processPage reads first on the next request, not
     * through an action branch.
     */
    public final static String SET_SERVICE_ENDPOINT = "SET_SERVICE_ENDPOINT";

    /**
     * Values sent in the action parameter by this page's controls. processPage matches them with
     * equals, so an action value matching none of them applies nothing and only rebuilds the page.
     */
    private static final String ENABLE_DEBUG = "ENABLE_DEBUG";
    private static final String DISABLE_DEBUG = "DISABLE_DEBUG";
    private static final String CLEAN_DEBUG = "CLEAN_DEBUG";
    /**
     * No control built here uses this value. processPage rewrites it to ENABLE_DEBUG or
     * DISABLE_DEBUG from the endpoint's debug flag before dispatching.
     */
    private static final String CHANGE_DEBUG = "CHANGE_DEBUG";

    /**
     * The performance and statistics actions use the same three numeric codes, passed to
     * performanceControl and dataThroughputControl respectively.
     */
    private static final String ADD_PERFORMANCE = "ADD_PERFORMANCE";
    private static final String REMOVE_PERFORMANCE = "REMOVE_PERFORMANCE";
    private static final String RESET_PERFORMANCE = "RESET_PERFORMANCE";

    private static final String ADD_STATISTICS = "ADD_STATISTICS";
    private static final String REMOVE_STATISTICS = "REMOVE_STATISTICS";
    private static final String RESET_STATISTICS = "RESET_STATISTICS";


    /**
     * Assembles the page for one request. Order matters: actions run before the instance,
     * endpoints and logs are fetched, so the figures and Enable/Disable buttons reflect the change
     * just made. It returns early with an error bean when the base task, the API lookup, an action
     * or the instance lookup fails. In each of those cases the form is initialized with null data.
     */
    public void processPage() throws WebException {
        try {
            super.processPage();
        } catch (WebException ex) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(ex);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        // session object

        org.ixretia.wasp.admin.ServiceInstance serviceObject = (org.ixretia.wasp.admin.ServiceInstance) request.getParameterAsObject("serviceObject");
        // A serviceObject in the request takes precedence. Otherwise the one remembered in the
        // session is reused, so requests from this page's own buttons keep showing the same
        // service.
        if (serviceObject == null) {
            serviceObject = (org.ixretia.wasp.admin.ServiceInstance) localSession.getValue("serviceObject");
        }
        // Stored back unconditionally, so a null from both sources is also written to the session.
        localSession.putValue("serviceObject", serviceObject);

        // Same precedence for the endpoint, but it is not saved here. It may still be replaced by
        // a fresh copy from the server or by the default first endpoint, and only that final
        // choice is stored further down.
        org.ixretia.wasp.admin.ServiceEndpointInfo serviceEndpointObject = (org.ixretia.wasp.admin.ServiceEndpointInfo) request.getParameterAsObject("serviceEndpointObject");
        if (serviceEndpointObject == null) {
            serviceEndpointObject = (org.ixretia.wasp.admin.ServiceEndpointInfo) localSession.getValue("serviceEndpointObject");
        }


        // API
        AdminService adminService = null;
        try {

            Server currentServer = dm.getCurrentServer();
            // The API proxy comes from the current server, and that server's isSecure flag is
            // passed along with the requested interface.
            adminService = (AdminService)currentServer.getApi(AdminService.class, dm.getCurrentServer().isSecure());
        } catch (Exception ex) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(ex);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        String action = context.getParams().getParameter("action");
        // Actions run only when an endpoint is known. Without one the action value is ignored and
        // the page is just rendered.
        if(serviceEndpointObject!=null && action!=null) {
            // The toggle is resolved against the debug flag of the endpoint as it came from the
            // request or session, that is, before the fresh copy is fetched below. Example: debug
            // is true, so CHANGE_DEBUG becomes DISABLE_DEBUG.
            if(CHANGE_DEBUG.equals(action)){
                if(serviceEndpointObject.debug){
                    action = DISABLE_DEBUG;
                } else {
                    action = ENABLE_DEBUG;
                }
            }

            // There is one try block per API call family. Because the action names are distinct,
            // at most one call across all three blocks runs per request. The numeric arguments are
            // admin API operation codes, passed unchanged.
            try {
                if(ENABLE_DEBUG.equals(action)){
                    adminService.debugControl(serviceEndpointObject.serviceEndpoint, 2);
                } else if(DISABLE_DEBUG.equals(action)) {
                    adminService.debugControl(serviceEndpointObject.serviceEndpoint, 4);
                } else if(CLEAN_DEBUG.equals(action)) {
                    adminService.debugControl(serviceEndpointObject.serviceEndpoint, 4096);
                }
            } catch (AdminServiceException ex) {
                // A failed action aborts the whole page instead of rendering figures that would
                // not reflect the request.
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(ex);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
                return;
            }

            try {
                if(ADD_PERFORMANCE.equals(action)){
                    adminService.performanceControl(serviceEndpointObject.serviceEndpoint, 128);
                } else if(REMOVE_PERFORMANCE.equals(action)) {
                    adminService.performanceControl(serviceEndpointObject.serviceEndpoint, 1024);
                } else if(RESET_PERFORMANCE.equals(action)) {
                    adminService.performanceControl(serviceEndpointObject.serviceEndpoint, 8192);
                }
            } catch (AdminServiceException ex) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(ex);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
                return;
            }

            try {
                if(ADD_STATISTICS.equals(action)){
                    // Statistics go through dataThroughputControl with the same three codes the
                    // performance block passes to performanceControl.
                    adminService.dataThroughputControl(serviceEndpointObject.serviceEndpoint, 128);
                } else if(REMOVE_STATISTICS.equals(action)) {
                    adminService.dataThroughputControl(serviceEndpointObject.serviceEndpoint, 1024);
                } else if(RESET_STATISTICS.equals(action)) {
                    adminService.dataThroughputControl(serviceEndpointObject.serviceEndpoint, 8192);
                }
            } catch (AdminServiceException ex) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(ex);
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
                return;
            }

        }

        org.ixretia.wasp.admin.ServiceInstanceInfo serviceInstanceInfo = null;
        org.ixretia.wasp.admin.ServiceEndpointInfo[] serviceEndpointInfos = null;
        try {

            // Loaded after any action so they include its effect. Both calls must succeed,
            // otherwise the error bean is shown and nothing else is built.
            serviceInstanceInfo = adminService.getServiceInstance(serviceObject);
            serviceEndpointInfos = adminService.getServiceInstanceEndpoints(serviceObject);

        } catch (Exception ex) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(ex);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        try {
            // Replaces the selected endpoint with the server's current copy, so the debug flag and
            // path used below are up to date. Any failure leaves it null, which triggers the
            // default selection next.
            if(serviceEndpointObject!=null){
                serviceEndpointObject = adminService.getServiceEndpoint(serviceEndpointObject.serviceEndpoint);
            }
        } catch (Exception ex) {
            serviceEndpointObject = null;
        }

        // With nothing selected, the endpoints are sorted in place by serviceEndpoint.path and the
        // first is taken. Example: paths /orders and /accounts sort to /accounts, which becomes
        // the selection. The array keeps this order when it is handed to the form at the end.
        if(serviceEndpointObject==null && serviceEndpointInfos!=null && serviceEndpointInfos.length>0){
            Arrays.sort(serviceEndpointInfos, new PropertyComparator("serviceEndpoint.path"));
            serviceEndpointObject = serviceEndpointInfos[0];
        }

        // The final choice is remembered for the next request. It is null when the service has no
        // endpoints and nothing was selected.
        localSession.putValue("serviceEndpointObject", serviceEndpointObject);


        org.ixretia.wasp.admin.Package packageObject = null;
        try {
            // A failed package lookup is not an error here. packageObject stays null, and the only
            // effect is a disabled Package Detail control.
            packageObject = adminService.getPackage(serviceObject);
        } catch (Exception ex) {
            // No package
        }

        Group main = container.getMainGroup();

        ServiceInfoBean serviceInstanceInfoBean = new ServiceInfoBean(context);
        serviceInstanceInfoBean.setName("serviceInstanceInfoBean");
        serviceInstanceInfoBean.setServiceInstanceInfo(serviceInstanceInfo);
        main.addWebBean(serviceInstanceInfoBean);

        Control management = new Control(context);
        management.setName("management");
        management.setLabel("Management");
        management.setTargetTaskId(ServiceManagementTask.ID);
        // Opens the management task one level up the session stack, carrying both the service and
        // the currently selected endpoint.
        management.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        management.addParameter("serviceEndpointObject", serviceEndpointObject);
        management.addParameter("serviceObject", serviceObject);
        main.addWebBean(management);

        Control packageDetailControl = new Control(context);
        packageDetailControl.setName("packageDetail");
        packageDetailControl.setLabel("Package Detail");
        packageDetailControl.setTargetTaskId(PackageDetailTask.ID);
        packageDetailControl.addParameter("packageObject", packageObject);
        // The control is added either way, so the Package Detail button is always present, just
        // disabled when no package was found.
        if (packageObject == null) {
            packageDetailControl.setDisabled(true);
        }

        main.addWebBean(packageDetailControl);

        // Endpoint table with 20 rows per page across multiple pages, sorted by path by default,
        // which is the same order used for the default selection. The pattern beans added below
        // are templates repeated for every row, each reading its value through its property path.
        SortedGroupList serviceEndpointList = new SortedGroupList(context);
        serviceEndpointList.setName("serviceEndpoint");
        serviceEndpointList.setPageSize(20);
        serviceEndpointList.setMultipage(true);
        serviceEndpointList.setDefaultSortingField("serviceEndpoint.path");

        main.addWebBean(serviceEndpointList);

        WebBeanValue serviceEndpointNameBean = new WebBeanValue(context);
        serviceEndpointNameBean.setCaption("Path");
        serviceEndpointNameBean.setName("path");
        serviceEndpointNameBean.setPropertyName("serviceEndpoint.path");
        serviceEndpointList.addPaternWebBean(serviceEndpointNameBean);

        StaticLink wsdlLink = new StaticLink(context);
        wsdlLink.setCaption("Url");
        wsdlLink.setName("url");
        // The Url column uses the whole serviceEndpoint as both link target and label, each
        // converted by TypeUrl.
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
        // The list column formats transportMethod through TypeServiceEndpointTransportMethod,
        // while the detail group below uses its own check against 2.
        transportMethodBean.setDataType(new TypeServiceEndpointTransportMethod());
        serviceEndpointList.addPaternWebBean(transportMethodBean);

        // The Choose control comes in two variants that differ only in being disabled.
        // ConditionalWebBean picks one per row by comparing the row's serviceEndpoint property
        // with the condition value.
        Control trueChooseEndpointControl = new Control(context);
        trueChooseEndpointControl.setName("setEndpoint");
        trueChooseEndpointControl.setLabel("GL_Choose");
        trueChooseEndpointControl.setActionName(SET_SERVICE_ENDPOINT);
        // Passes the row's "." property under the serviceEndpointObject name, which processPage
        // reads at its start on the next request.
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
        // The condition value is set only when a selection with a non-null endpoint exists;
        // otherwise it is left unset.
        if (serviceEndpointObject != null && serviceEndpointObject.serviceEndpoint != null) {
            conditionalWebBean.setConditionValue(serviceEndpointObject.serviceEndpoint);
        }

        serviceEndpointList.addPaternWebBean(conditionalWebBean);


        // The detail section needs both a selection and a non-empty endpoint list. If either is
        // missing, only the table, the top controls and Back are shown.
        if (serviceEndpointObject != null) {

            if (serviceEndpointInfos != null && serviceEndpointInfos.length > 0) {

                Group perServiceEndpointGroup = new Group(context);
                perServiceEndpointGroup.setName("perServiceEndpointGroup");
                perServiceEndpointGroup.setCaption("Per ServiceEndpoint");
                main.addWebBean(perServiceEndpointGroup);

                WebBeanValue serEndpointNameBean = new WebBeanValue(context);
                serEndpointNameBean.setCaption("Path");
                serEndpointNameBean.setName("path");
                serEndpointNameBean.setValue(serviceEndpointObject.serviceEndpoint.path);
                perServiceEndpointGroup.addWebBean(serEndpointNameBean);

                WebBeanValue serEndpointTransportMethodBean = new WebBeanValue(context);
                serEndpointTransportMethodBean.setCaption("Transport method");
                serEndpointTransportMethodBean.setName("transportMethod");
                // Any transportMethod other than 2 is shown as GET. Example: 2 gives POST, while 0
                // or 1 give GET.
                serEndpointTransportMethodBean.setValue(serviceEndpointObject.serviceEndpoint.transportMethod == 2 ? "POST" : "GET");
                perServiceEndpointGroup.addWebBean(serEndpointTransportMethodBean);

                Group debugGroup = new Group(context);
                debugGroup.setName("debugGroup");
                debugGroup.setCaption("Debug");
                perServiceEndpointGroup.addWebBean(debugGroup);

                // Exactly one of Enable or Disable appears, chosen by the freshly fetched debug
                // flag. Clean and View are added in both cases.
                if(!serviceEndpointObject.debug){
                    Control enableControl = new Control(context);
                    enableControl.setName("enableDebug");
                    enableControl.setLabel("Enable");
                    enableControl.setHint("Enable debugging");
                    enableControl.setActionName(ENABLE_DEBUG);
                    debugGroup.addWebBean(enableControl);
                } else {
                    Control disableControl = new Control(context);
                    disableControl.setName("disableDebug");
                    disableControl.setLabel("Disable");
                    disableControl.setHint("Disable debugging");
                    disableControl.setActionName(DISABLE_DEBUG);
                    debugGroup.addWebBean(disableControl);
                }

                Control cleanControl = new Control(context);
                cleanControl.setName("cleanDebug");
                cleanControl.setLabel("Clean");
                cleanControl.setHint("Clean debug log");
                cleanControl.setActionName(CLEAN_DEBUG);
                debugGroup.addWebBean(cleanControl);

                StaticLink debugLink = new StaticLink(context);
                debugLink.setName("debugLink");
                debugLink.setCaption("View");
                debugLink.setHint("View debug log");
                // The View link's URL is derived from the endpoint by TypeDebugUrl rather than
                // being bound to a property.
                debugLink.setTargetUrl(new TypeDebugUrl(context).objectToWeb(serviceEndpointObject.serviceEndpoint));
                debugGroup.addWebBean(debugLink);

                Group performanceGroup = new Group(context);
                performanceGroup.setName("performanceGroup");
                performanceGroup.setCaption("Performance");
                perServiceEndpointGroup.addWebBean(performanceGroup);

                ServiceEndpointPerformanceLog serviceEndpointPerformanceLog = null;
                try {
                    // The log is read with the same performanceControl call, using a different
                    // code. A null result or any exception leaves the log null, and that decides
                    // below between the Enable button and the figures with their Disable, Clean
                    // and Refresh controls.
                    serviceEndpointPerformanceLog = adminService.performanceControl(serviceEndpointObject.serviceEndpoint, 32);
                } catch (Exception ex) {
                    serviceEndpointPerformanceLog = null;
                }

                if (serviceEndpointPerformanceLog != null) {

                    int hits;
                    long fastest;
                    long slowest;
                    long average;
                    long total;
                    long last;
                    long lastRequestTimestamp;
                    // Copies every field while holding the log's monitor, so a writer that
                    // synchronizes on the same object cannot change it halfway through the copy.
                    // All formatting below works on these local copies.
                    synchronized (serviceEndpointPerformanceLog) {
                        hits = serviceEndpointPerformanceLog.hits;
                        fastest = serviceEndpointPerformanceLog.fastest;
                        slowest = serviceEndpointPerformanceLog.slowest;
                        average = serviceEndpointPerformanceLog.average;
                        total = serviceEndpointPerformanceLog.total;
                        last = serviceEndpointPerformanceLog.last;
                        lastRequestTimestamp = serviceEndpointPerformanceLog.lastRequestTimestamp;
                    }

                    WebBeanValue hitsBean = new WebBeanValue(context);
                    hitsBean.setCaption("hits");
                    hitsBean.setName("hits");
                    hitsBean.setValue(String.valueOf(hits));
                    performanceGroup.addWebBean(hitsBean);

                    // fastest is shown only after at least one hit. slowest, average, total and
                    // last are shown even when hits is zero.
                    if(hits!=0){
                    WebBeanValue fastestBean = new WebBeanValue(context);
                    fastestBean.setCaption("fastest");
                    fastestBean.setName("fastest");
                    fastestBean.setValue(new TypeTime().format(fastest));
                    performanceGroup.addWebBean(fastestBean);
                    }

                    WebBeanValue slowestBean = new WebBeanValue(context);
                    slowestBean.setCaption("slowest");
                    slowestBean.setName("slowest");
                    slowestBean.setValue(new TypeTime().format(slowest));
                    performanceGroup.addWebBean(slowestBean);

                    WebBeanValue averageBean = new WebBeanValue(context);
                    averageBean.setCaption("average");
                    averageBean.setName("average");
                    averageBean.setValue(new TypeTime().format(average));
                    performanceGroup.addWebBean(averageBean);

                    WebBeanValue totalBean = new WebBeanValue(context);
                    totalBean.setCaption("total");
                    totalBean.setName("total");
                    totalBean.setValue(new TypeTime().format(total));
                    performanceGroup.addWebBean(totalBean);

                    WebBeanValue lastBean = new WebBeanValue(context);
                    lastBean.setCaption("last");
                    lastBean.setName("last");
                    lastBean.setValue(new TypeTime().format(last));
                    performanceGroup.addWebBean(lastBean);

                    WebBeanValue lastRequestTimestampBean = new WebBeanValue(context);
                    lastRequestTimestampBean.setCaption("lastRequestTimestamp");
                    lastRequestTimestampBean.setName("lastRequestTimestamp");
                    // The timestamp is used as milliseconds since the epoch, as java.util.Date
                    // expects, and printed with Date.toString in the JVM's default time zone.
                    lastRequestTimestampBean.setValue(new Date(lastRequestTimestamp).toString());
                    performanceGroup.addWebBean(lastRequestTimestampBean);

                }

                // This is checked separately from the display block above. A non-null log gets
                // both the figures and the Disable, Clean and Refresh controls, while a null log
                // gets only Enable.
                if (serviceEndpointPerformanceLog == null) {
                    Control addControl = new Control(context);
                    addControl.setName("enablePerformance");
                    addControl.setLabel("Enable");
                    addControl.setActionName(ADD_PERFORMANCE);
                    performanceGroup.addWebBean(addControl);
                } else {
                    Control removeControl = new Control(context);
                    removeControl.setName("disablePerformance");
                    removeControl.setLabel("Disable");
                    removeControl.setActionName(REMOVE_PERFORMANCE);
                    performanceGroup.addWebBean(removeControl);

                    Control resetControl = new Control(context);
                    resetControl.setName("cleanPerformance");
                    resetControl.setLabel("Clean");
                    resetControl.setActionName(RESET_PERFORMANCE);
                    performanceGroup.addWebBean(resetControl);

                    // Sets no action name, unlike Disable and Clean. A request carrying no known
                    // action runs no action branch and only reads fresh figures.
                    Control refreshControl = new Control(context);
                    refreshControl.setName("refreshPerformance");
                    refreshControl.setLabel("Refresh");
                    performanceGroup.addWebBean(refreshControl);
                }

                Group statisticsGroup = new Group(context);
                statisticsGroup.setName("statisticsGroup");
                statisticsGroup.setCaption("Statistics");
                perServiceEndpointGroup.addWebBean(statisticsGroup);

                ServiceEndpointThroughputLog serviceEndpointThroughputLog = null;
                try {
                    // The throughput log is read in the same way. An exception is swallowed and
                    // leaves the log null, so only the Enable button is shown.
                    serviceEndpointThroughputLog = adminService.dataThroughputControl(serviceEndpointObject.serviceEndpoint, 32);
                } catch (Exception ex) {
                }

                if (serviceEndpointThroughputLog != null) {

                    // Grouping pattern for byte counts. Example: 1234567 is shown as "1,234,567
                    // B", and 0 as "0 B".
                    DecimalFormat bytesFormater = new DecimalFormat("#,###,###,###");
                    WebBeanValue hitsBean = new WebBeanValue(context);
                    hitsBean.setCaption("hits");
                    hitsBean.setName("hits");
                    hitsBean.setValue(String.valueOf(serviceEndpointThroughputLog.hits));
                    statisticsGroup.addWebBean(hitsBean);

                    // A longest size of -1 and a shortest size of Long.MAX_VALUE cause that row to
                    // be omitted. Totals, last-request sizes and the timestamp are always shown.
                    if (serviceEndpointThroughputLog.longestInBytes != -1) {
                        WebBeanValue longestInBytesBean = new WebBeanValue(context);
                        longestInBytesBean.setCaption("longestInBytes");
                        longestInBytesBean.setName("longestInBytes");
                        longestInBytesBean.setValue(new StringBuffer().append(bytesFormater.format(serviceEndpointThroughputLog.longestInBytes)).append(" B").toString());
                        statisticsGroup.addWebBean(longestInBytesBean);
                    }

                    if (serviceEndpointThroughputLog.longestOutBytes != -1) {
                        WebBeanValue longestOutBytesBean = new WebBeanValue(context);
                        longestOutBytesBean.setCaption("longestOutBytes");
                        longestOutBytesBean.setName("longestOutBytes");
                        longestOutBytesBean.setValue(new StringBuffer().append(bytesFormater.format(serviceEndpointThroughputLog.longestOutBytes)).append(" B").toString());
                        statisticsGroup.addWebBean(longestOutBytesBean);
                    }

                    if (serviceEndpointThroughputLog.shortestInBytes != Long.MAX_VALUE) {
                        WebBeanValue shortestInBytesBean = new WebBeanValue(context);
                        shortestInBytesBean.setCaption("shortestInBytes");
                        shortestInBytesBean.setName("shortestInBytes");
                        shortestInBytesBean.setValue(new StringBuffer().append(bytesFormater.format(serviceEndpointThroughputLog.shortestInBytes)).append(" B").toString());
                        statisticsGroup.addWebBean(shortestInBytesBean);
                    }

                    if (serviceEndpointThroughputLog.shortestOutBytes != Long.MAX_VALUE) {
                        WebBeanValue shortestOutBytesBean = new WebBeanValue(context);
                        shortestOutBytesBean.setCaption("shortestOutBytes");
                        shortestOutBytesBean.setName("shortestOutBytes");
                        shortestOutBytesBean.setValue(new StringBuffer().append(bytesFormater.format(serviceEndpointThroughputLog.shortestOutBytes)).append(" B").toString());
                        statisticsGroup.addWebBean(shortestOutBytesBean);
                    }

                    WebBeanValue totalInBytesBean = new WebBeanValue(context);
                    totalInBytesBean.setCaption("totalInBytes");
                    totalInBytesBean.setName("totalInBytes");
                    totalInBytesBean.setValue(new StringBuffer().append(bytesFormater.format(serviceEndpointThroughputLog.totalInBytes)).append(" B").toString());
                    statisticsGroup.addWebBean(totalInBytesBean);

                    WebBeanValue totalOutBytesBean = new WebBeanValue(context);
                    totalOutBytesBean.setCaption("totalOutBytes");
                    totalOutBytesBean.setName("totalOutBytes");
                    totalOutBytesBean.setValue(new StringBuffer().append(bytesFormater.format(serviceEndpointThroughputLog.totalOutBytes)).append(" B").toString());
                    statisticsGroup.addWebBean(totalOutBytesBean);

                    WebBeanValue lastRequestInBytesBean = new WebBeanValue(context);
                    lastRequestInBytesBean.setCaption("lastRequestInBytes");
                    lastRequestInBytesBean.setName("lastRequestInBytes");
                    lastRequestInBytesBean.setValue(new StringBuffer().append(bytesFormater.format(serviceEndpointThroughputLog.lastRequestInBytes)).append(" B").toString());
                    statisticsGroup.addWebBean(lastRequestInBytesBean);

                    WebBeanValue lastRequestOutBytesBean = new WebBeanValue(context);
                    lastRequestOutBytesBean.setCaption("lastRequestOutBytes");
                    lastRequestOutBytesBean.setName("lastRequestOutBytes");
                    lastRequestOutBytesBean.setValue(new StringBuffer().append(bytesFormater.format(serviceEndpointThroughputLog.lastRequestOutBytes)).append(" B").toString());
                    statisticsGroup.addWebBean(lastRequestOutBytesBean);

                    WebBeanValue lastRequestTimestampBean = new WebBeanValue(context);
                    lastRequestTimestampBean.setCaption("lastRequestTimestamp");
                    lastRequestTimestampBean.setName("lastRequestTimestamp");
                    // Like the performance timestamp, this is read as epoch milliseconds and
                    // printed in the JVM's default time zone.
                    lastRequestTimestampBean.setValue(new Date(serviceEndpointThroughputLog.lastRequestTimestamp).toString());
                    statisticsGroup.addWebBean(lastRequestTimestampBean);

                }

                // Mirrors the performance controls: Enable when there is no log, otherwise
                // Disable, Clean and a Refresh control without an action name.
                if (serviceEndpointThroughputLog == null) {
                    Control addControl = new Control(context);
                    addControl.setName("enableData");
                    addControl.setLabel("Enable");
                    addControl.setActionName(ADD_STATISTICS);
                    statisticsGroup.addWebBean(addControl);
                } else {
                    Control removeControl = new Control(context);
                    removeControl.setName("disableData");
                    removeControl.setLabel("Disable");
                    removeControl.setActionName(REMOVE_STATISTICS);
                    statisticsGroup.addWebBean(removeControl);

                    Control resetControl = new Control(context);
                    resetControl.setName("cleanData");
                    resetControl.setLabel("Clean");
                    resetControl.setActionName(RESET_STATISTICS);
                    statisticsGroup.addWebBean(resetControl);

                    Control refreshControl = new Control(context);
                    refreshControl.setName("refreshData");
                    refreshControl.setLabel("Refresh");
                    statisticsGroup.addWebBean(refreshControl);
                }


            }

        }

        // Back returns one level up the session stack and is added on every path that gets this
        // far, whether or not an endpoint is selected. After it, the form is initialized with the
        // endpoint array, which is sorted by path when the default selection was made.
        Control back = new Control(context);
        back.setName("Back");
        back.setLabel("GL_Back");
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        main.addWebBean(back);


        // initialize form
        form.initialize(context, serviceEndpointInfos);

    }

}
