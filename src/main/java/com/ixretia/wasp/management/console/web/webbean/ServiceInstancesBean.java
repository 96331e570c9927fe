/*
 * Lists a collection of deployment-descriptor service instances under one "ServiceInstances"
 * group. Each element is wrapped in its own ServiceInstanceBean, which later renders the element's
 * fields when it is initialized itself.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.ServiceInstance;

/**
 * WebBean for ServiceInstances.
 */
public class ServiceInstancesBean extends WebBeanImpl {
    /**
     * Raw collection whose elements are cast to org.ixretia.wasp.dd.ServiceInstance; any other
     * element type makes the cast throw ClassCastException.
     */
    private Collection serviceInstances;

    public ServiceInstancesBean(final Context anContext) {
        super(anContext);
    }

    public Collection getServiceInstances() {
        return serviceInstances;
    }

    public void setServiceInstances(Collection anServiceInstances) {
        serviceInstances = anServiceInstances;
    }

    protected void initializeBean(final Context anContext, Object anValue) throws InitializationException {
        // A null or empty collection adds no group at all, so nothing extra is rendered.
        if ((serviceInstances != null) && (serviceInstances.size() > 0)) {
            Group serviceInstancesGroup = new Group(anContext);
            serviceInstancesGroup.setName("serviceInstancesGroup");
            serviceInstancesGroup.setCaption("ServiceInstances"); //$NON-NLS-1$
            addWebBean(serviceInstancesGroup);

            Iterator iterator = serviceInstances.iterator();
            ServiceInstance serviceInstance;
            ServiceInstanceBean serviceInstanceBean;
            while (iterator.hasNext()) {
                serviceInstance = (ServiceInstance) iterator.next();
                serviceInstanceBean = new ServiceInstanceBean(anContext);
                // Every child gets the same name, and createGroup stays at its default of true, so
                // each instance sits in its own "serviceInstanceGroup".
                serviceInstanceBean.setName("serviceInstance");
                serviceInstanceBean.setServiceInstance(serviceInstance);
                serviceInstancesGroup.addWebBean(serviceInstanceBean);
            }
        }
        super.initializeBean(anContext, anValue);
    }
}
