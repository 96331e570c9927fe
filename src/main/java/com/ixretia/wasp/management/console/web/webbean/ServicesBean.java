/*
 * Groups service endpoints by the service instance they belong to and shows them under one
 * "Service instances" group. Endpoints whose instances share a name go into a single instance
 * group, which is created the first time that name is seen and holds the instance's details, an
 * optional ACL control and then each endpoint's ServiceBean. Endpoints with no instance are added
 * directly under the top group. contextName must be set before initialization, since it is copied
 * into the ACL target object and into each grouped ServiceBean.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

/**
 * WebBean for Services.
 */
public class ServicesBean extends WebBeanImpl {
    /**
     * Raw collection of ServiceEndpoint elements; the order of iteration decides the order in
     * which groups and endpoints appear.
     */
    private Collection services;
    /**
     * Public field; it becomes the context of the admin ACL object and is passed to every
     * ServiceBean that has an instance.
     */
    public String contextName;

    /**
     * Constructor.
     * @param anContext   
     */
    public ServicesBean(final Context anContext) {
        super(anContext);
    }

    public Collection getServices() {
        return services;
    }

    public void setServices(Collection anServices) {
        services = anServices;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String anContextName) {
        contextName = anContextName;
    }

    protected void initializeBean(final Context anContext, Object anValue) throws InitializationException {
        // A null or empty collection renders nothing beyond the base initialization.
        if ((services != null) && (services.size() > 0)) {
            Group servicesGroup = new Group(anContext);
            servicesGroup.setName("servicesGroup");
            servicesGroup.setCaption("Service instances"); //$NON-NLS-1$
            addWebBean(servicesGroup);

            // Maps an instance name to its group, so the instance details are built once per name.
            // For example, endpoints A and B under instance X and C under Y give two groups: X
            // holding A and B, and Y holding C.
            HashMap serviceGroupMap = new HashMap();
            Iterator iterator = services.iterator();
            ServiceEndpoint service;
            ServiceBean serviceBean;
            ServiceInstance serviceInstance;
            Group serviceInstanceGroup;
            while (iterator.hasNext()) {
                service = (ServiceEndpoint) iterator.next();
                serviceInstance = service.getServiceInstance();
                if (serviceInstance != null) {
                    // The lookup uses the name object's equals and hashCode, so two distinct
                    // instance objects with equal names share a group.
                    serviceInstanceGroup = (Group) serviceGroupMap.get(serviceInstance.getName());
                    if (serviceInstanceGroup == null) {
                        serviceInstanceGroup = new Group(anContext);
                        serviceInstanceGroup.setName("serviceInstanceGroup");
                        serviceInstanceGroup.setCaption("Service instance");
                        servicesGroup.addWebBean(serviceInstanceGroup);

                        // Builds the admin-side identity of the instance from the name's local
                        // part and namespace URI, plus contextName, as the object the ACL control
                        // passes on.
                        org.ixretia.wasp.admin.ServiceInstance serviceObject = new org.ixretia.wasp.admin.ServiceInstance();
                        serviceObject.name = serviceInstance.getName().getLocalPart();
                        serviceObject.targetNamespace = serviceInstance.getName().getNamespaceURI();
                        serviceObject.context = contextName;

                        Control serviceSetAclControl = null;
                        // The ACL control exists only when the "security_web" plugin is present,
                        // and it is disabled when the current server does not report itself as
                        // secure.
                        if (anContext.getWebConfigurator().hasPlugin("security_web")) {
                            serviceSetAclControl = new Control(anContext);
                            serviceSetAclControl.setName("setACL");
                            serviceSetAclControl.setLabel("Set service instance ACL");
                            serviceSetAclControl.setHint("Set service instance ACL");
                            serviceSetAclControl.addParameter("Object", serviceObject);
                            serviceSetAclControl.setTargetTaskId("applications.ACLPermissions");
                            serviceSetAclControl.setDisabled(!DomainManager.getInstance(anContext).getCurrentServer().isSecure());
                        }

                        ServiceInstanceBean serviceInstanceBean = new ServiceInstanceBean(anContext);
                        serviceInstanceBean.setName("serviceInstance");
                        serviceInstanceBean.setCaption("Service instance");
                        serviceInstanceBean.setServiceInstance(serviceInstance);
                        // Turned off so the instance fields appear directly inside this bean
                        // instead of in an extra group within serviceInstanceGroup.
                        serviceInstanceBean.setCreateGroup(false);
                        serviceInstanceGroup.addWebBean(serviceInstanceBean);


                        // Added even when no ACL control exists, so it may stay empty.
                        Group serviceInstanceControlGroup = new Group(anContext);
                        serviceInstanceControlGroup.setName("serviceInstanceControlGroup");
                        serviceInstanceGroup.addWebBean(serviceInstanceControlGroup);

                        if (serviceSetAclControl != null) {
                            serviceInstanceControlGroup.addWebBean(serviceSetAclControl);
                        }

                        // Registered only after the group is fully built, so later endpoints with
                        // this name append only their ServiceBean.
                        serviceGroupMap.put(serviceInstance.getName(), serviceInstanceGroup);
                    }

                    // Each grouped endpoint gets the context name and its instance, which the
                    // ungrouped branch below does not set.
                    serviceBean = new ServiceBean(anContext);
                    serviceBean.setName("service");
                    serviceBean.setCaption("Service endpoint");
                    serviceBean.setServiceEndpoint(service);
                    serviceBean.setContextName(contextName);
                    serviceBean.setServiceInstance(serviceInstance);
                    serviceInstanceGroup.addWebBean(serviceBean);
                }
                else {
                    serviceBean = new ServiceBean(anContext);
                    serviceBean.setName("service");
                    serviceBean.setCaption("Service endpoint");
                    serviceBean.setServiceEndpoint(service);
                    // Instance-less endpoints sit next to the instance groups, in iteration order.
                    servicesGroup.addWebBean(serviceBean);
                }                
            }
        }
        super.initializeBean(anContext, anValue);
    }
}
