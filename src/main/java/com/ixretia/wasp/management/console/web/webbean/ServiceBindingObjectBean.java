/*
 * Shows an admin service endpoint as a "serviceEndpointInfoGroup" holding its path and a nested
 * ServiceObjectBean for the endpoint's service instance. setServiceEndpoint has to be called
 * before initialization. With a null endpoint no group is added and only the superclass
 * initialization runs.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.ServiceEndpoint;

/**
 * Service bean.
 *
 */
public class ServiceBindingObjectBean extends WebBeanImpl {

    /**
     * Admin-side endpoint, read through its public path and serviceInstance fields.
     */
    private ServiceEndpoint serviceEndpoint;

    public ServiceBindingObjectBean(Context ctx) {
        super(ctx);
    }

    public ServiceEndpoint getServiceEndpoint() {
        return serviceEndpoint;
    }

    public void setServiceEndpoint(ServiceEndpoint serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    /**
     * Initialize this bean
     *
     * @param ctx   - context
     * @param param - param
     * @throws InitializationException - if initialization was failed
     */
    protected void  initializeBean(Context ctx, Object param)
            throws InitializationException {

        // Clearing first means a repeated initialization rebuilds the group instead of adding
        // another beside it.
        childList.clear();


        if (serviceEndpoint != null) {
           Group serviceEndpointGroup = new Group(ctx);
           serviceEndpointGroup.setName("serviceEndpointInfoGroup");
           serviceEndpointGroup.setCaption("ServiceEndpoint");
           addWebBean(serviceEndpointGroup);

           WebBeanValue nameBean = new WebBeanValue(ctx);
           nameBean.setCaption("path");
           nameBean.setName("path");
           nameBean.setValue(serviceEndpoint.path);

           serviceEndpointGroup.addWebBean(nameBean);

           ServiceObjectBean serviceObjectBean = new ServiceObjectBean(ctx);
           serviceObjectBean.setName("serviceObjectBean");
           // Rendering of the instance itself is left to ServiceObjectBean, which receives the
           // instance object directly.
           serviceObjectBean.setServiceInstance(serviceEndpoint.serviceInstance);
           serviceEndpointGroup.addWebBean(serviceObjectBean);

        }

        super.initializeBean(ctx, param);

    }

}
