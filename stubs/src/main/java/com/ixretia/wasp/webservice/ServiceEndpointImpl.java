// Stand-in for the server core's service endpoint: path, instance, interceptor chain, context and settings.
package com.ixretia.wasp.webservice;

import com.garnetor.wasp.soap.SOAPEngine;
import com.garnetor.wasp.soap.WSDLGenerator;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.ixretia.wasp.webservice.HeaderProcessors;
import org.ixretia.wasp.webservice.Interceptors;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstance;

public class ServiceEndpointImpl implements ServiceEndpoint {
    private final String path;
    private final ServiceInstanceImpl instance;
    private final Configurable configurable;
    private final InterceptorsImpl interceptors = new InterceptorsImpl();
    private final HeaderProcessors headerProcessors = new HeaderProcessors();
    private final ServiceEndpointContext context = new ServiceEndpointContext(this);
    private QName wsdlServiceName;
    private String serviceURL;
    private final com.garnetor.soap.EnvelopeCaching envelopeCache = new com.garnetor.soap.EnvelopeCaching();

    public ServiceEndpointImpl(String path, ServiceInstanceImpl instance, Configurable configurable) {
        this.path = path;
        this.instance = instance;
        this.configurable = configurable;
        // a SOAP service has a WSDL (<endpoint>/wsdl); a RawService and a wildcard endpoint ("*/debug") have none
        if (!path.startsWith("*") && !path.endsWith("*") && !(instance.getService() instanceof RawService))
            wsdlServiceName = WSDLGenerator.serviceName(SOAPEngine.serviceType(instance.getService().getClass()));
    }

    public String getPath() { return path; }

    public ServiceInstance getServiceInstance() { return instance; }

    public Interceptors getInterceptors() { return interceptors; }

    public HeaderProcessors getHeaderProcessors() { return headerProcessors; }

    public ServiceEndpointContext getContext() { return context; }

    /** The endpoint's cache of envelopes (the plain engine caches none). */
    public com.garnetor.soap.EnvelopeCaching getEnvelopeCache() { return envelopeCache; }

    /** The mediators the calls of its operations run through: the authorization check when it requires authorization. */
    public org.garnetor.wasp.server.ServiceMediator[] getMediatorsAsArray() {
        return Boolean.TRUE.equals(context.getContextData().get(org.garnetor.wasp.WaspSecurity.AUTHORIZATION_REQUIRED))
                ? new org.garnetor.wasp.server.ServiceMediator[] {com.ixretia.security.server.AZServiceMediator.getSingleton()}
                : new org.garnetor.wasp.server.ServiceMediator[0];
    }

    /** The endpoint's settings: <ServiceBinding name="path"> in wasp/conf, or a runtime entry. */
    public Configurable getConfigurable() { return configurable; }

    public com.garnetor.wasp.server.config.ServiceBindingConfig getServiceBindingConfig() {
        return (com.garnetor.wasp.server.config.ServiceBindingConfig) configurable.narrow(com.garnetor.wasp.server.config.ServiceBindingConfig.class);
    }

    /** The SOAP encoding of the endpoint's calls (<encodingID>, <encodingURI>), null for literal ones. */
    public String getEncodingID() { return getServiceBindingConfig().getEncodingID(); }

    public String getEncodingURI() { return getServiceBindingConfig().getEncodingURI(); }

    public String getSerializationID() { return getServiceBindingConfig().getSerializationID(); }

    public boolean isMultirefs() { return getServiceBindingConfig().isMultirefs(); }

    public boolean isPolymorphismEnabled() { return getServiceBindingConfig().isPolymorphismEnabled(); }

    /** True when each call gets a new service object (<automaticallyInstantiated>). */
    public boolean isAutomaticallyInstantiated() { return getServiceBindingConfig().isAutomaticallyInstantiated(); }

    /** Whether the schema namespaces are declared on the reply envelope (<namespaceOptimization>), null when not set. */
    public Boolean getNamespaceOptimization() {
        String value = getServiceBindingConfig().getNamespaceOptimization();
        return value == null ? null : Boolean.valueOf(value);
    }

    /** The XML protocols the endpoint takes: its binding's <protocol>, else the server's default ones. */
    public java.util.Set getSupportedProtocols() {
        String protocol = getServiceBindingConfig().getProtocol();
        return new java.util.LinkedHashSet(java.util.Arrays.asList(protocol != null ? new String[] {protocol}
            : ((org.ixretia.wasp.IWasp) org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.Wasp")).getDefaultXMLProtocols()));
    }

    /** The name of the JAX-RPC handler chain run around the endpoint's calls. */
    public String getHandlersID() { return org.ixretia.wasp.handler.HandlerRepository.SERVER_CHAIN; }

    /** The envelope prefix of replies: the binding's <envelopePrefix>, else null (the message's own). */
    public String getEnvelopePrefix() { return getServiceBindingConfig().getEnvelopePrefix(); }

    /** The service name of the endpoint's WSDL; null for a wildcard endpoint. */
    public QName getWSDLServiceName() { return wsdlServiceName; }

    public void setWSDLServiceName(QName name) { wsdlServiceName = name; }

    public String getServiceURL() { return serviceURL; }

    public void setServiceURL(String url) { serviceURL = url; }

    /** The version the endpoint was published with; null, as publishing takes no version. */
    public String getVersion() { return null; }

    /** The use of the endpoint's binding: 1, literal (0 would be encoded); the engine is document/literal. */
    public int getUse() { return 1; }

    /** The style of the endpoint's binding: 0, document (272 would be rpc). */
    public int getStyle() { return 0; }

    /** 1 for a client endpoint; published endpoints are server endpoints (0). */
    public int getType() { return 0; }

    /** A raw service (its own HTTP handling, e.g. GET pages) is 2; a SOAP service is 0. */
    public int getServiceType() { return instance.getService() instanceof org.ixretia.wasp.webservice.RawService ? 2 : 0; }

    /** The WSDL generated from the endpoint's service (ServiceManagerImpl). */
    public javax.wsdl.Definition getWSDL() throws Exception {
        return ((com.ixretia.wasp.ServiceManagerImpl) org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.webservice.IRegistry"))
                .getDefinition(new com.garnetor.wasp.server.ServiceConnector(this), null, true);
    }
}
