/*
 * Shows a service endpoint's address and lists its operations, each with a Set ACL control that
 * opens the ACLPermissions task for that operation. The endpoint comes from the request object or,
 * failing that, from the local session, where a newly passed one is stored for later requests.
 * Operation names are fetched from the admin service and become keys of a map, each with an empty
 * set. OperationACLWrapper wraps that map as the form's data object, which the group list's
 * pattern beans bind to.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.data.OperationACLWrapper;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeUrl;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeWsdlUrl;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.GroupList;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.security.PStoreService;
import org.ixretia.wasp.mgmt.AdminService;

public class ServiceACLTask extends ApplicationsTask {
    protected static Category cat = Category.getCategory(ServiceACLTask.class.getName());

    public static String ID = "applications.ServiceACLTask";
    /**
     * Key used for both the request parameter object and the local-session entry holding the
     * endpoint.
     */
    public static String SERVICE_ENDPOINT_OBJECT = "SERVICE_ENDPOINT_OBJECT";

    @Override
    public void processPage() throws WebException {

        // A failure in the base task renders only an error bean and skips the rest of the page.
        try{
            super.processPage();
        }catch(WebException e){
            ErrorBean errorBean=new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);

            form.initialize(context, null);
            return;
        }

        PStoreService scs = (PStoreService) dm.getCurrentServer().getApi(PStoreService.class, dm.getCurrentServer().isSecure());
        ServiceEndpoint endpoint = (ServiceEndpoint) request.getParameterAsObject(SERVICE_ENDPOINT_OBJECT);
        if(endpoint == null)
            endpoint = (ServiceEndpoint) localSession.getValue(SERVICE_ENDPOINT_OBJECT);
        else
            localSession.putValue(SERVICE_ENDPOINT_OBJECT, endpoint);

        // Without an endpoint in either the request or the session the call is rejected.
        if(endpoint == null)
            throw new WebException("Illegal page call, endpoint is NULL");


        Group mainGroup = container.getMainGroup();
        
        String serviceEndpointId = endpoint.path;
        
        // get the URL
        TypeUrl typeUrl = new TypeUrl(context);
        typeUrl.objectToWeb(endpoint);
        
        // get the WSDL URL
        TypeWsdlUrl typeWsdlUrl = new TypeWsdlUrl(context);
        typeWsdlUrl.objectToWeb(endpoint);
        
        Map methodDomainSelect= null;

        // get the operation acl
        AdminService as = (AdminService) dm.getCurrentServer().getApi(AdminService.class);

        String[] operations = new String[0];
        // An AdminServiceException while listing operations is wrapped in a WebException and
        // propagates, unlike the base-task failure above, which is shown as an error bean.
        try{
            operations = as.getEndpointOperations(endpoint.path);
        }catch(AdminServiceException e){
            throw new WebException(e);
        }

        PolicyManagement pm = (PolicyManagement) dm.getCurrentServer().getApi(PolicyManagement.class);

        // A name listed twice collapses to one key, and no operations gives an empty map and
        // therefore an empty list.
        methodDomainSelect = new HashMap();
        for(int i=0; i<operations.length;i++){
                String operation = operations[i];
                Set acl = new HashSet();
                methodDomainSelect.put(operation, acl);
        }
        
        // add the endpoint information
        Group endpointGroup = new Group(context);
        endpointGroup.setName("endpointInfo");
        endpointGroup.setCaption("Service Endpoint");
        mainGroup.addWebBean(endpointGroup);        
        
        WebBeanValue endpP = new WebBeanValue(context);
        endpP.setName("endpointName");
        endpP.setCaption("endpoint");
        endpP.setValue(endpoint.path);
        endpointGroup.addWebBean(endpP);
        
        StaticLink wsdlLink = new StaticLink(context);
        wsdlLink.setCaption("URL");
        // The link's name and target are both the WSDL URL rendered from the endpoint.
        wsdlLink.setName(new TypeWsdlUrl(context).objectToWeb(endpoint));
        wsdlLink.setTargetUrl(new TypeWsdlUrl(context).objectToWeb(endpoint));
        endpointGroup.addWebBean(wsdlLink);
        
        // create a new instance of wrapper
        OperationACLWrapper operationACLWrapper = new OperationACLWrapper(methodDomainSelect);

        // Multipage is off, so all operations render on one page; each row is built from the
        // pattern beans below, which read operationName and operationId from the wrapper's
        // operations property.
        GroupList methodGrouplist = new GroupList(context);
        methodGrouplist.setName("operationGroupList");
        methodGrouplist.setPropertyName("operations");
        methodGrouplist.setCaption("Operation List");
        methodGrouplist.setMultipage(false);
        mainGroup.addWebBean(methodGrouplist);
        
            WebBeanValue webBeanMethodName = new WebBeanValue(context);
            webBeanMethodName.setName("operation");
            webBeanMethodName.setCaption("Operation Name");
            webBeanMethodName.setPropertyName("operationName");
            methodGrouplist.addPaternWebBean(webBeanMethodName);
            
            Control setDomainPermissions = new Control(context);
            setDomainPermissions.setName("setAclControl");
            setDomainPermissions.setCaption("Set ACL");
            setDomainPermissions.setLabel("Set ACL");
            setDomainPermissions.setTargetTaskId(ACLPermissions.ID);
            // Each row's operationId is sent as MethodId and the endpoint object as Object; the
            // control is disabled when the current server connection is not secure.
            setDomainPermissions.addPropertyParameter("MethodId", "operationId");
            setDomainPermissions.addParameter("Object", endpoint);
            setDomainPermissions.setDisabled( ! dm.getCurrentServer().isSecure());
            methodGrouplist.addPaternWebBean(setDomainPermissions);
            
        Control back = new Control(context);
        back.setLabel("GL_Back");
        // Back returns one level up the session stack.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
        mainGroup.addWebBean(back);

        // Initializing with the wrapper supplies the data the group list binds to.
        form.initialize(context, operationACLWrapper);
    }

}
