/*
 * Builds a paged, sortable console list of service endpoints, each shown with the state of its
 * service instance. processPage clears the server cache and asks the admin service for all service
 * instances. It records each instance in infoMap, keyed by instance, then fetches the endpoints
 * and hands them to getServiceEndpointsView. That method filters out system services as configured
 * and pairs each endpoint with its instance state for the form, so infoMap must be filled before
 * it runs. XXXprocessPage builds a different list of service instance data, which can be narrowed
 * to one context.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.data.ServiceEndpointView;
import com.ixretia.wasp.management.console.web.data.ServiceInfoData;
import com.ixretia.wasp.management.console.web.util.HideServiceFilter;
import com.ixretia.wasp.management.console.web.util.ServiceAdministrationHelper;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeContextName;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeServiceState;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.mgmt.AdminService;

public class RuntimeTask extends ApplicationsTask {
    public static String ID = "applications.RuntimeTask";

    private static final String SERVICE_INFO_ARRAY_DATA_RUNTIME_TASK = "SERVICE_INFO_ARRAY_DATA_RUNTIME_TASK";

    /**
     * Maps each service instance to its ServiceInstanceInfo; processPage fills it and
     * getServiceEndpointsView reads it to look up states. It is never cleared in this class, so
     * entries put by earlier calls on the same task object stay.
     */
    Map infoMap = new HashMap();
    
    /**
     * Returns one view per endpoint that passes the system-service filter, in input order, each
     * carrying its instance's state from infoMap.
     */
    public ServiceEndpointView[] getServiceEndpointsView(ServiceEndpointInfo[] endpointInfos) {
        // A request parameter overrides the setting and is stored in the session; without one, the
        // last stored session value is reused, so the choice persists across page loads.
        String showSystemServices = request.getParameter("showSystemServices");
        if (showSystemServices == null) {
            showSystemServices = (String)session.getValue("showSystemServices");
        } else {
            session.putValue("showSystemServices",showSystemServices);
        }

        ArrayList infos = new ArrayList();
        for (int i=0; i<endpointInfos.length; i++){
            ServiceEndpointInfo endpointInfo = endpointInfos[i];
            // hide system services
            boolean isSystemService = HideServiceFilter.getInstance(context).isSystemService(endpointInfo.serviceEndpoint.serviceInstance, context);
            // Because && binds tighter than ||, this reads: (setting is null or "N", and not a
            // system service) or (system service, and setting equals "showSystemServices"). With
            // null, only ordinary services pass; with "showSystemServices", only system services
            // pass; any other value, such as "Y", lets nothing pass.
            if ((showSystemServices == null || showSystemServices.equals("N")) && (!isSystemService) ||
                (isSystemService && "showSystemServices".equals(showSystemServices))) {
                ServiceInstanceInfo serviceInstanceInfo = (ServiceInstanceInfo) infoMap.get(endpointInfo.serviceEndpoint.serviceInstance);
                // 0 is the state reported when infoMap holds no info for the instance.
                int state = 0;
                if (serviceInstanceInfo != null) {
                    state = serviceInstanceInfo.state;
                }
                infos.add(new ServiceEndpointView(endpointInfo, state));
            }
        }
        return (ServiceEndpointView[]) infos.toArray(new ServiceEndpointView[]{});
    }

    public void processPage() throws WebException {
        super.processPage();
        Group main = container.getMainGroup();

        // The cache is cleared before querying so the instance and endpoint lists come from the
        // server rather than from earlier cached results.
        dm.getCurrentServer().clearCache(context);

        AdminService adminService = (AdminService) dm.getCurrentServer().getApi(AdminService.class);
        ServiceEndpointInfo[] endpointInfos = null;
        try {
            ServiceInstanceInfo instanceInfos[] = adminService.getServiceInstances();
            // serviceInstances is parallel to instanceInfos: a null info leaves a null slot at the
            // same index, and no entry goes into infoMap.
            ServiceInstance[] serviceInstances = new ServiceInstance[instanceInfos.length];
            for (int i = 0; i < instanceInfos.length; i++) {
                if (instanceInfos[i] != null) {
                    infoMap.put(instanceInfos[i].serviceInstance, instanceInfos[i]);
                    serviceInstances[i] = instanceInfos[i].serviceInstance;
                }
            }
            endpointInfos = adminService.getServiceInstancesEndpoints(serviceInstances);
            // the helper's result replaces the one from the admin service
            endpointInfos = ServiceAdministrationHelper.getServiceInstancesEndpoints(serviceInstances, context);
        } catch (Exception e) {
            // Any failure while reading instances or endpoints shows an error bean and initializes
            // the form with no data, skipping the list entirely.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context,null);
            return;
        }

        // Twenty rows per page, spread over several pages and sorted by endpoint path by default.
        // The pattern beans added below are repeated for each row, and their property paths are
        // read from each ServiceEndpointView.
        SortedGroupList servicesList = new SortedGroupList(context);
        servicesList.setName("services");
        servicesList.setPageSize(20);
        servicesList.setMultipage(true);
        servicesList.setPropertyName(".");
        servicesList.setDefaultSortingField("endpointInfo.serviceEndpoint.path");
        main.addWebBean(servicesList);

        // The path and instance-name links both open ServiceManagementTask, passing the row's
        // service instance as serviceObject and its endpoint info as serviceEndpointObject.
        Control nameControl = new Control(context);
        nameControl.setName("path");
        nameControl.setCaption("Path");
        nameControl.setPropertyLabel("endpointInfo.serviceEndpoint.path");
        nameControl.setTargetTaskId(ServiceManagementTask.ID);
        nameControl.addPropertyParameter("serviceObject","endpointInfo.serviceEndpoint.serviceInstance");
        nameControl.addPropertyParameter("serviceEndpointObject","endpointInfo");
        servicesList.addPaternWebBean(nameControl);

        Control instanceName = new Control(context);
        instanceName.setName("instanceName");
        instanceName.setCaption("Service Instance Name");
        instanceName.setPropertyLabel("endpointInfo.serviceEndpoint.serviceInstance.name");
        instanceName.setTargetTaskId(ServiceManagementTask.ID);
        instanceName.addPropertyParameter("serviceObject","endpointInfo.serviceEndpoint.serviceInstance");
        instanceName.addPropertyParameter("serviceEndpointObject","endpointInfo");
        servicesList.addPaternWebBean(instanceName);

        // Shows the view's numeric state, rendered through TypeServiceState.
        WebBeanValue stateBean = new WebBeanValue(context);
        stateBean.setCaption("State");
        stateBean.setName("state");
        stateBean.setPropertyName("state");
        stateBean.setDataType(new TypeServiceState());
        servicesList.addPaternWebBean(stateBean);


        // Filtering and state lookup happen here, using the infoMap filled above.
        form.initialize(context, getServiceEndpointsView(endpointInfos));
    }

    /**
     * Builds a list of ServiceInfoData rows rather than endpoints, with name, state, context and
     * target namespace columns, sorted by instance name.
     */
    public void XXXprocessPage() throws WebException {
        try {
            super.processPage();
        } catch (WebException e) {
            // Unlike processPage, a failure in the parent's processing is shown as an error on the
            // page instead of being thrown.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context,null);
            return;
        }
        Group main = container.getMainGroup();

        SortedGroupList servicesList = new SortedGroupList(context);
        servicesList.setName("services");
        servicesList.setPageSize(20);
        servicesList.setMultipage(true);
        servicesList.setDefaultSortingField("serviceInstanceInfo.serviceInstance.name");
        main.addWebBean(servicesList);

        Control nameControl = new Control(context);
        nameControl.setCaption("Name");
        nameControl.setPropertyLabel("serviceInstanceInfo.serviceInstance.name");
        nameControl.setTargetTaskId(ServiceManagementTask.ID);
        nameControl.addPropertyParameter("serviceObject","serviceInstanceInfo.serviceInstance");
        servicesList.addPaternWebBean(nameControl);

        WebBeanValue stateBean = new WebBeanValue(context);
        stateBean.setCaption("State");
        stateBean.setName("state");
        stateBean.setPropertyName("serviceInstanceInfo.state");
        stateBean.setDataType(new TypeServiceState());
        servicesList.addPaternWebBean(stateBean);

        WebBeanValue contextControl = new WebBeanValue(context);
        contextControl.setCaption("Context");
        contextControl.setName("context");
        contextControl.setPropertyName("serviceInstanceInfo.serviceInstance.context");
        contextControl.setDataType(new TypeContextName());
        servicesList.addPaternWebBean(contextControl);

        WebBeanValue targetNamespaceBean = new WebBeanValue(context);
        targetNamespaceBean.setCaption("Target Namespace");
        targetNamespaceBean.setName("targetNamespace");
        targetNamespaceBean.setPropertyName("serviceInstanceInfo.serviceInstance.targetNamespace");
        servicesList.addPaternWebBean(targetNamespaceBean);

        ServiceInfoData[] serviceInfoDatas = new ServiceInfoData[]{};
        
        try {
            serviceInfoDatas = ServiceInfoData.getServiceInfosData(context, true);
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context,null);
            return;
        }

        String contextName = request.getParameter("contextName");
        String selectedContext = request.getParameter("SELECTED_CONTEXT");
        // Filtering only applies when SELECTED_CONTEXT is present. Then a missing contextName
        // keeps instances whose context is null, and a given name keeps exact matches. For
        // example, with SELECTED_CONTEXT set and no contextName, only rows whose instance context
        // is null remain.
        if (selectedContext != null) {
            ArrayList filtered = new ArrayList();
            for (int i=0; i<serviceInfoDatas.length; i++){
                ServiceInfoData serviceInfoData = serviceInfoDatas[i];
                if (contextName==null && serviceInfoData.serviceInstanceInfo.serviceInstance.context==null ||
                		(contextName!=null && contextName.equals(serviceInfoData.serviceInstanceInfo.serviceInstance.context))) {
                	filtered.add(serviceInfoData);
                }
            }
            serviceInfoDatas = (ServiceInfoData[])filtered.toArray(new ServiceInfoData[]{});
        }

        // The form is initialized first so it holds the rows. When an action is posted, it is
        // parsed for the selected services and then initialized again with the same data.
        form.initialize(context, serviceInfoDatas);  

        if (request.getParameter("action")!=null) {
            // get selected services
            form.parse(context);
            form.initialize(context, serviceInfoDatas);  
        }
    }    
}
