/*
 * Shows the interceptors configured on one service endpoint next to every interceptor the current
 * server reports, and lets the user add or remove one. Each request first runs the applications
 * page setup and obtains the current server's AdminService. It then resolves the endpoint from the
 * request or local session and applies a removal before any listing. Both lists are then fetched,
 * and the groups and list beans are built. An addition is applied afterwards and the endpoint's
 * list is fetched again. Every failing stage adds an ErrorBean to the main group, initializes the
 * form and returns early. The endpoint and both arrays are kept in the local session under the
 * public keys for the next request.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.webbean.AddInterceptorsListBean;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.RemoveInterceptorsListBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.AdminService;

public class AddInterceptorTask extends ApplicationsTask {

    public static String ID = "applications.AddInterceptorTask";

    /**
     * local session key for the service endpoint whose interceptors
     * are managed
     */
    public static String SERVICE_ENDPOINT_OBJECT = "SERVICE_ENDPOINT_OBJECT";
    /**
     * local session key for all global interceptors present in local server
     */
    public static String ALL_INTERCEPTOR_INFOS = "ALL_INTERCEPTOR_INFOS";
    /**
     * local session key for all interceptors supported by
     * service endpoint
     */
    public static String INTERCEPTOR_INFOS = "INTERCEPTOR_INFOS";

    /**
     * This method processes the page template
     *
     * @exception com.ixretia.web.WebException a WebException
     */
    public void processPage() throws WebException {
        try {
            // The parent adds the applications menu and throws if an exception was stored in the
            // context; that error is shown here instead of propagating.
            super.processPage();
        } catch (WebException e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }
        
        // main group for the task
        Group main = container.getMainGroup();

        AdminService adminService = null;
        Server server = null;

        try {
            server = dm.getCurrentServer();;
            // The secure flag of the current server decides how the AdminService proxy is
            // obtained; any failure here stops the page with an error bean.
            adminService = (AdminService) server.getApi(AdminService.class, dm.getCurrentServer().isSecure());;
        } catch (Exception e) {
            /* invalid security information */
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        //Get details of a service
        ServiceEndpoint serviceEndpoint = (ServiceEndpoint)
                request.getParameterAsObject(SERVICE_ENDPOINT_OBJECT);
        // A request value takes precedence; otherwise the endpoint from an earlier request is
        // reused. Either way it is written back so later postbacks on this page find it.
        if (serviceEndpoint == null) {
            serviceEndpoint = (ServiceEndpoint) localSession.getValue(SERVICE_ENDPOINT_OBJECT);
        }
        localSession.putValue(SERVICE_ENDPOINT_OBJECT, serviceEndpoint);

        InterceptorInfo[] allInterceptors = null;
        InterceptorInfo[] interceptors = null;

        allInterceptors = (InterceptorInfo[]) localSession.getValue(ALL_INTERCEPTOR_INFOS);
        String action =  context.getParams().getParameter("action");
        //check if this action does have some relevant action and decide
        //what interceptors should be known and what the should not be known
        if("ADD_INTERCEPTOR".equals(action)) {
            interceptors = (InterceptorInfo[]) localSession.getValue(INTERCEPTOR_INFOS);
        } else if("REMOVE_INTERCEPTOR".equals(action)) {
            // The removal is sent before the lists are fetched below, so the displayed endpoint
            // list already reflects it; a missing request object skips the call.
            InterceptorInfo interceptorInfo = (InterceptorInfo) request.getParameterAsObject("INTERCEPTOR_NAME");
            if(interceptorInfo != null) {
                try {
                    // The fixed code 1024 is passed with the selected interceptor; a server-side
                    // failure ends the page with an error bean.
                    adminService.interceptorControl(serviceEndpoint, 1024, interceptorInfo);
                } catch (AdminServiceException e) {
                    ErrorBean errorBean = new ErrorBean(context);
                    errorBean.setException(e);
                    context.resetIdGenerator();
                    container.getMainGroup().addWebBean(errorBean);
                    form.initialize(context, null);
                    return;
                }
            }
        }
        //get data from a server
        try {
            // Both arrays start empty, so any failure in the calls below leads to the error path
            // rather than to rendering stale data.
            allInterceptors = new InterceptorInfo[0];
            interceptors = new InterceptorInfo[0];
            if(allInterceptors != null) {
                // Queried with a null endpoint and code 64 for the server-wide list, then with the
                // endpoint and code 32 for the endpoint's own list.
                allInterceptors = adminService.interceptorControl(null,
                    64, null);
            }
            interceptors = adminService.interceptorControl(serviceEndpoint,
                    32, null);
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        //added main sub groups *********************************************************************
        Group serviceEndpointGroup = new Group(context);
        serviceEndpointGroup.setName("serviceEndpointGroup");
        main.addWebBean(serviceEndpointGroup);

        WebBeanValue nameBean = new WebBeanValue(context);
        nameBean.setCaption("Path");
        nameBean.setName("path");
        nameBean.setValue(serviceEndpoint.path);
        serviceEndpointGroup.addWebBean(nameBean);
        
        Group interceptorsGroup = new Group(context);
        interceptorsGroup.setName("Interceptors");
        // The group carries the endpoint's interceptor array as its property object.
        interceptorsGroup.setPropertyObject(interceptors);
        main.addWebBean(interceptorsGroup);

        //remove interceptor dropdown list group and  proceed interceptors list
        RemoveInterceptorsListBean interceptorsListBean = new RemoveInterceptorsListBean(context);
        interceptorsListBean.setName("interceptorsList");
        interceptorsListBean.setInterceptorInfos(interceptors);
        // Drop-down for removal, fed with the endpoint's current interceptors.
        interceptorsGroup.addWebBean(interceptorsListBean);

        //add interceptor dropdown list group and proceed interceptors list
        AddInterceptorsListBean allInterceptorsListBean = new AddInterceptorsListBean(context);
        allInterceptorsListBean.setName("allInterceptorsList");
        allInterceptorsListBean.setInterceptorInfos(allInterceptors);
        // Drop-down for addition, fed with the server-wide list.
        interceptorsGroup.addWebBean(allInterceptorsListBean);

        Control back = new Control(context);
        // Targets one level below the current stack depth, which returns to the task that opened
        // this page.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth()-1);
        back.setLabel("GL_Back");
        main.addWebBean(back);

        //check if this action does have some relevant action and decide
        //what interceptors should be known and what the should not be known
        if("ADD_INTERCEPTOR".equals(action)) {
            // The form is initialized and parsed before the selected interceptor is read from the
            // request.
            form.initialize(context, null);
            form.parse(context);
            // do actual asking for interceptors
            try {
                InterceptorInfo interceptorInfo = (InterceptorInfo) request.getParameterAsObject(
                        "INTERCEPTOR_INFO_OBJECT");
                // Matches by name against the server-wide list so the entry sent to the server is
                // the one the server itself reported. For example, a request object named "X" is
                // replaced by the "X" entry from allInterceptors; with no match, the request
                // object is sent as is.
                for(int i = 0; i < allInterceptors.length; i++) {
                    InterceptorInfo allInterceptor = allInterceptors[i];
                    if(allInterceptor.name.equals(interceptorInfo.name)) {
                        interceptorInfo = allInterceptor;
                        break;
                    }
                }
                // Code 128 is sent with the chosen interceptor, then code 32 is sent again to read
                // back the endpoint's updated list.
                adminService.interceptorControl(serviceEndpoint, 128, interceptorInfo);
                interceptors = adminService.interceptorControl(serviceEndpoint,
                        32, null);

            } catch (Exception e) {
                ErrorBean errorBean = new ErrorBean(context);
                errorBean.setException(e);
                context.resetIdGenerator();
                container.getMainGroup().addWebBean(errorBean);
                form.initialize(context, null);
                return;
            }

            // prepare new lists
            interceptorsListBean.setInterceptorInfos(interceptors);
        }

        // Saved for the next request of this page.
        localSession.putValue(ALL_INTERCEPTOR_INFOS, allInterceptors);
        localSession.putValue(INTERCEPTOR_INFOS, interceptors);

        form.initialize(context, null);
    }

}
