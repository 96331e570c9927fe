/*
 * Builds a tree of display beans that shows one deployment-descriptor service instance. The
 * setters supply the instance and choose whether its fields sit in their own
 * "serviceInstanceGroup" or directly under this bean, and initializeBean then reads the instance
 * once and adds one value bean per field plus a nested ConfigurationBean. When no instance is set,
 * only the base initialization runs.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.dd.ServiceInstance;

/**
 * WebBean for ServiceInstance.
 */
public class ServiceInstanceBean extends WebBeanImpl {
    /**
     * Source of every field shown; when it is null, initializeBean adds no children of its own.
     */
    private ServiceInstance serviceInstance;
    /**
     * Defaults to true, so the fields get a wrapping group; ServicesBean turns this off because it
     * already supplies its own surrounding group.
     */
    private boolean createGroup = true;

    public ServiceInstanceBean(final Context anContext) {
        super(anContext);
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance anServiceInstance) {
        serviceInstance = anServiceInstance;
    }

    public boolean isCreateGroup() {
        return createGroup;
    }

    public void setCreateGroup(boolean anCreateGroup) {
        createGroup = anCreateGroup;
    }

    /**
     * Must run after setServiceInstance and setCreateGroup, because both are read only here.
     */
    protected void initializeBean(final Context anContext, Object anValue) throws InitializationException {
        if (serviceInstance != null) {
            WebBean serviceInstanceGroup = null;
            if (createGroup) {
                serviceInstanceGroup = new Group(anContext);
                serviceInstanceGroup.setName("serviceInstanceGroup");
                serviceInstanceGroup.setCaption("ServiceInstance");
                addWebBean(serviceInstanceGroup);
            }
            else {
                // Without a group, the value beans become direct children of this bean, so the
                // caller's container provides the visual grouping.
                serviceInstanceGroup = this;
            }
            // Name, TTL and maxInstances are added only when present, so the number of rows
            // varies; implementationClass, isPreload and configuration are always added.
            if (serviceInstance.getName() != null) {
                WebBeanValue nameBean = new WebBeanValue(anContext);
                nameBean.setCaption("name"); //$NON-NLS-1$
                nameBean.setName("name");
                nameBean.setValue(serviceInstance.getName().toString());
                serviceInstanceGroup.addWebBean(nameBean);
            }

            if (serviceInstance.getTTL() != null) {
                WebBeanValue ttlBean = new WebBeanValue(anContext);
                ttlBean.setCaption("TTL"); //$NON-NLS-1$
                ttlBean.setName("TTL");
                ttlBean.setValue(String.valueOf(serviceInstance.getTTL()));
                serviceInstanceGroup.addWebBean(ttlBean);
            }
            // Added without a null check, so a missing implementation class still yields a row,
            // with whatever null value the getter returns.
            WebBeanValue implementationClassBean = new WebBeanValue(anContext);
            implementationClassBean.setCaption("implementationClass"); //$NON-NLS-1$
            implementationClassBean.setName("implementationClass");
            implementationClassBean.setValue(serviceInstance.getImplementationClass());
            serviceInstanceGroup.addWebBean(implementationClassBean);
            if (serviceInstance.getMaxInstances() != null) {
                WebBeanValue maxInstancesBean = new WebBeanValue(anContext);
                maxInstancesBean.setCaption("maxInstances"); //$NON-NLS-1$
                maxInstancesBean.setName("maxInstances");
                maxInstancesBean.setValue(String.valueOf(serviceInstance.getMaxInstances()));
                serviceInstanceGroup.addWebBean(maxInstancesBean);
            }
            WebBeanValue isPreloadBean = new WebBeanValue(anContext);
            isPreloadBean.setCaption("isPreload"); //$NON-NLS-1$
            isPreloadBean.setName("isPreload");
            // String.valueOf turns the preload flag into its text form for display.
            isPreloadBean.setValue(String.valueOf(serviceInstance.isPreload()));
            serviceInstanceGroup.addWebBean(isPreloadBean);

            // Configuration rendering is delegated to a nested ConfigurationBean, which receives
            // the instance's configuration as is.
            ConfigurationBean configurationBean = new ConfigurationBean(anContext);
            configurationBean.setName("configuration");
            configurationBean.setConfiguration(serviceInstance.getConfiguration());
            serviceInstanceGroup.addWebBean(configurationBean);
        }
        // Children are built before delegating, so the base initialization already sees the full
        // child list.
        super.initializeBean(anContext, anValue);
    }
}
