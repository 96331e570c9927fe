/*
 * Renders one service endpoint descriptor as a group of read-only values, links and action
 * controls. When serviceEndpoint is set, initializeBean adds a "serviceEndpointGroup" showing
 * name, type, documentation, path, WSDL details, processing and configuration. Only when
 * contextName and serviceInstance are also set does it do more. It builds admin-side instance and
 * endpoint objects, derives a context-prefixed path and computes endpoint and WSDL URLs. It also
 * creates two control groups for security, ACL, monitoring, management and optional UDDI
 * publishing. All three setters therefore have to be called before initialization for those parts
 * to appear.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.task.applications.ServiceManagementTask;
import com.ixretia.wasp.management.console.web.task.applications.ServiceMonitoringTask;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeUrl;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeWsdlUrl;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.StaticLink;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

/**
 * Service bean.
 */
public class ServiceBean extends WebBeanImpl {

    /**
     * Deployment-descriptor endpoint whose name, type, path and WSDL data are shown; when null,
     * the bean adds no children of its own.
     */
    private ServiceEndpoint serviceEndpoint;
    /**
     * Descriptor instance whose qualified name seeds the admin ServiceInstance; it is needed,
     * together with contextName, for the control groups and URLs.
     */
    private ServiceInstance serviceInstance;
    /**
     * Context the service belongs to; it prefixes the admin endpoint path unless it equals
     * "system".
     */
    private String contextName;

    public ServiceBean(Context ctx) {
        super(ctx);
    }

    public ServiceEndpoint getServiceEndpoint() {
        return serviceEndpoint;
    }

    public void setServiceEndpoint(ServiceEndpoint serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    protected void initializeBean(Context ctx, Object param)
            throws InitializationException {

        if (serviceEndpoint != null) {
                Group serviceGroup = new Group(ctx);
            serviceGroup.setName("serviceEndpointGroup");
            serviceGroup.setCaption("Service endpoint");
            addWebBean(serviceGroup);

            String wsdlUrl = null;
            String endPointUrl = null;
            Group serviceControl1Group = null;
            Group serviceControl2Group = null;

             // The admin objects, URLs and control groups exist only inside this branch. Otherwise
             // wsdlUrl, endPointUrl and both groups stay null, and the matching links and controls
             // are skipped further down.
             if (contextName != null && serviceInstance != null) {

                 serviceControl1Group = new Group(ctx);
                serviceControl1Group.setName("serviceControl1Group");

                 org.ixretia.wasp.admin.ServiceInstance serviceInstanceObject =
                        new org.ixretia.wasp.admin.ServiceInstance();
                // The admin instance is keyed by the local part and namespace of the descriptor's
                // qualified name, plus the context name.
                serviceInstanceObject.name = serviceInstance.getName().getLocalPart();
                serviceInstanceObject.targetNamespace = serviceInstance.getName().getNamespaceURI();
                serviceInstanceObject.context = contextName;

                org.ixretia.wasp.admin.ServiceEndpoint serviceEndpointObject =
                        new org.ixretia.wasp.admin.ServiceEndpoint(null,serviceInstanceObject);
                serviceEndpointObject.serviceInstance = serviceInstanceObject;
                // Outside the "system" context the path is rebuilt as "/" + context + path, adding
                // a slash only when the path lacks one. For example, context "ctx" with "svc" or
                // "/svc" both give "/ctx/svc". An empty context adds no prefix, so "svc" becomes
                // "/svc".
                if(!"system".equals(contextName)){
                StringBuffer sboName = new StringBuffer();
                 if(contextName != null && contextName.length()>0)
                 sboName.append("/").append(contextName);
                String serEndpoint = serviceEndpoint.getPath();
                 // A null descriptor path is treated as empty, which yields "/ctx/" for context
                 // "ctx".
                 if(serEndpoint == null)serEndpoint = "";
                 if(serEndpoint.startsWith("/")){
                        serviceEndpointObject.path = sboName.append(serEndpoint).toString();
                    }else{
                        serviceEndpointObject.path = sboName.append("/").append(serEndpoint).toString();
                    }
                }else{
                    // In the "system" context the descriptor path is used unchanged, null
                    // included.
                    serviceEndpointObject.path = serviceEndpoint.getPath();
                }

                 // Monitoring and management receive the endpoint wrapped in a
                 // ServiceEndpointInfo, while the security and ACL controls receive the bare admin
                 // endpoint.
                 ServiceEndpointInfo serviceEndpointInfo = new ServiceEndpointInfo();
                serviceEndpointInfo.serviceEndpoint = serviceEndpointObject;


                Control securityControl = new Control(ctx);
                 // Endpoint security is offered only when the security_web plugin is present.
                 if(ctx.getWebConfigurator().hasPlugin("security_web")){
                    securityControl.setName("setSecurity");
                    securityControl.setLabel("Set endpoint security");
                    securityControl.setHint("Set service endpoint security");
                    securityControl.addParameter("SERVICE_ENDPOINT_OBJECT", serviceEndpointObject);
                    securityControl.setTargetTaskId("applications.ServiceSecurityTask");
                    serviceControl1Group.addWebBean(securityControl);
                 }


                if(ctx.getWebConfigurator().hasPlugin("security_web")){
                    Control serviceEndpointSetAclControl = new Control(ctx);
                    serviceEndpointSetAclControl.setName("setServiceEndpointACL");
                    serviceEndpointSetAclControl.setLabel("Set endpoint ACL");
                    serviceEndpointSetAclControl.setHint("Set service endpoint ACL");
                    serviceEndpointSetAclControl.addParameter("Object", serviceEndpointObject);
                    serviceEndpointSetAclControl.setTargetTaskId("applications.ACLPermissions");
                    // The endpoint ACL control is added with the plugin but disabled when the
                    // current server is not secure.
                    serviceEndpointSetAclControl.setDisabled(! DomainManager.getInstance(ctx).getCurrentServer().isSecure());
                    serviceControl1Group.addWebBean(serviceEndpointSetAclControl);
                }


                // The method ACL control is added whatever plugins exist, and is still disabled on
                // a non-secure server.
                Control aclControl = new Control(ctx);
                aclControl.setName("methodAclControl");
                aclControl.setLabel("Set endpoint method ACL");
                aclControl.setHint("Set service endpoint's methods ACL");
                aclControl.addParameter("SERVICE_ENDPOINT_OBJECT", serviceEndpointObject);
                aclControl.setTargetTaskId("applications.ServiceACLTask");
                aclControl.setDisabled(! DomainManager.getInstance(ctx).getCurrentServer().isSecure());
                serviceControl1Group.addWebBean(aclControl);

                serviceControl2Group = new Group(ctx);
                serviceControl2Group.setName("serviceControl2Group");

                Control monitoringControl = new Control(ctx);
                monitoringControl.setName("monitoring");
                monitoringControl.setLabel("Monitoring");
                monitoringControl.setHint("Go to Web Service Monitoring");
                monitoringControl.addParameter("serviceObject", serviceInstanceObject);
                monitoringControl.addParameter("serviceEndpointObject", serviceEndpointInfo);
                monitoringControl.setTargetTaskId(ServiceMonitoringTask.ID);
                serviceControl2Group.addWebBean(monitoringControl);

                Control managementControl = new Control(ctx);
                managementControl.setName("management");
                managementControl.setLabel("Management");
                managementControl.setHint("Go to Web Service Management");
                managementControl.addParameter("serviceObject", serviceInstanceObject);
                managementControl.addParameter("serviceEndpointObject", serviceEndpointInfo);
                managementControl.setTargetTaskId(ServiceManagementTask.ID);
                serviceControl2Group.addWebBean(managementControl);

                //publish to UDDI
                wsdlUrl = new TypeWsdlUrl(ctx, false).objectToWeb(serviceEndpointObject);
                // This URL and the WSDL URL above are derived from the admin endpoint with its
                // context-prefixed path. They are reused below for the link beans, so they are
                // computed even when UDDI publishing is not offered.
                endPointUrl = new TypeUrl(ctx,false).objectToWeb(serviceEndpointObject);

                // Publishing is offered only with the wsdiscovery_web plugin, and the control
                // passes the WSDL URL rather than the endpoint object.
                if(ctx.getWebConfigurator().hasPlugin("wsdiscovery_web")){
                    Control uddiControl = new Control(ctx);
                    uddiControl.setName("uddi");
                    uddiControl.setLabel("Publish to UDDI");
                    uddiControl.setHint("Publish service endpoint to UDDI Registry");
                    uddiControl.addParameter("WSDL_URL", wsdlUrl);
                    uddiControl.setTargetTaskId("wsdiscovery.PublishTask");
                    serviceControl2Group.addWebBean(uddiControl);
                }
            }

            if (serviceEndpoint.getName() != null) {
                 WebBeanValue serviceNameBean = new WebBeanValue(ctx);
                serviceNameBean.setCaption("serviceEndpointName");
                serviceNameBean.setName("serviceEndpointName");
                serviceNameBean.setValue(serviceEndpoint.getName().toString());
                serviceGroup.addWebBean(serviceNameBean);
            }

             WebBeanValue serviceTypeBean = new WebBeanValue(ctx);
            serviceTypeBean.setCaption("serviceType");
            serviceTypeBean.setName("serviceType");
            // A service type matching none of the four cases leaves the value unset, yet the bean
            // is still added.
            switch (serviceEndpoint.getServiceType()) {
                case ServiceEndpoint.SERVICE_TYPE_JAVA:
                    serviceTypeBean.setValue("java");
                    break;
                case ServiceEndpoint.SERVICE_TYPE_XML:
                    serviceTypeBean.setValue("xml");
                    break;
                case ServiceEndpoint.SERVICE_TYPE_RAW:
                    serviceTypeBean.setValue("raw");
                    break;
                case ServiceEndpoint.SERVICE_TYPE_DEFAULT:
                    serviceTypeBean.setValue("default");
                    break;

            }
            serviceGroup.addWebBean(serviceTypeBean);

            DocumentationBean documentationBean = new DocumentationBean(ctx);
            documentationBean.setName("documentation");
            documentationBean.setDocumentation(serviceEndpoint.getDocumentation());
            serviceGroup.addWebBean(documentationBean);

             WebBeanValue endPointBean = new WebBeanValue(ctx);
            endPointBean.setCaption("path");
            endPointBean.setName("path");
            // Shows the descriptor's raw path, not the context-prefixed one built for the admin
            // endpoint.
            endPointBean.setValue(serviceEndpoint.getPath());
            serviceGroup.addWebBean(endPointBean);

            if (endPointUrl != null) {
                 StaticLink endPointUrlBean = new StaticLink(ctx);
                endPointUrlBean.setCaption("Endpoint URL");
                // The URL itself serves as the link's name, so the name differs per endpoint.
                endPointUrlBean.setName(endPointUrl);
                endPointUrlBean.setValue(endPointUrl);
                serviceGroup.addWebBean(endPointUrlBean);
            }

            if (serviceEndpoint.getWsdlServiceQName() != null) {
                 WebBeanValue wsdlServiceQNameBean = new WebBeanValue(ctx);
                wsdlServiceQNameBean.setCaption("wsdlServiceQName");
                wsdlServiceQNameBean.setName("wsdlServiceQName");
                wsdlServiceQNameBean.setValue(serviceEndpoint.getWsdlServiceQName().toString());
                serviceGroup.addWebBean(wsdlServiceQNameBean);
            }

             WebBeanValue wsdlUriBean = new WebBeanValue(ctx);
            wsdlUriBean.setCaption("wsdlUri");
            wsdlUriBean.setName("wsdlUri");
            wsdlUriBean.setValue(serviceEndpoint.getWsdlURI());
            serviceGroup.addWebBean(wsdlUriBean);

            if (wsdlUrl != null) {
                 StaticLink wsdlUrlBean = new StaticLink(ctx);
                wsdlUrlBean.setCaption("WSDL URL");
                wsdlUrlBean.setName(wsdlUrl);
                wsdlUrlBean.setValue(wsdlUrl);
                serviceGroup.addWebBean(wsdlUrlBean);
            }

            // Both groups are built in the same branch, so either both are appended or neither;
            // they sit after the WSDL link and before processing.
            if(serviceControl1Group != null && serviceControl2Group != null){
                serviceGroup.addWebBean(serviceControl1Group);
                serviceGroup.addWebBean(serviceControl2Group);
            }

            ProcessingBean processingBean = new ProcessingBean(ctx);
            processingBean.setName("processing");
            processingBean.setProcessing(serviceEndpoint.getProcessing());
            serviceGroup.addWebBean(processingBean);

            ConfigurationBean configurationBean = new ConfigurationBean(ctx);
            configurationBean.setName("configuration");
            configurationBean.setConfiguration(serviceEndpoint.getConfiguration());
            serviceGroup.addWebBean(configurationBean);

        }

        // The superclass initialization runs whether or not an endpoint was set, even when no
        // children were added.
        super.initializeBean(ctx, param);

    }
}
