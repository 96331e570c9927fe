// Stand-in for the engine's instance selector of Java services: the operations are those of the WSDL the plain engine
// generates for the endpoint (ServiceEndpointImpl.getWSDL), the Java method is the service's public method of the
// operation's name (or of the service's mapping file).
package com.garnetor.wasp.server.adaptor;

import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.tools.wsdl2java.java.OperationMapping;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.lang.reflect.Method;

import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.ixretia.wasp.webservice.CallContext;

public class RPCInstanceSelector implements InstanceSelector {
    private Object service;
    private OperationMapping[] operationMappings;
    private SOAPServiceInfo serviceInfo;
    private SOAPPortInfo portInfo;
    private SOAPMethodInfo methodInfo;

    /** Takes the service object of the instance id; the plain engine's operations are wrapped (document/literal). */
    public boolean isUnwrapped(ServiceEndpointImpl serviceEndpoint, String instanceID, WSRegistry registry, CallContext callContext) {
        service = registry.getService(instanceID);
        return false;
    }

    public void setService(Object service) {
        this.service = service;
    }

    public void setOperationMapping(OperationMapping[] operationMappings, boolean unwrapped) {
        this.operationMappings = operationMappings;
    }

    public void init(WSRegistry registry, String instanceID, Object key, ServiceEndpointImpl serviceEndpoint) throws Exception {
        if (service == null) service = registry.getService(instanceID);
        SOAPServiceInfo[] infos = SOAPServiceInfoCache.getServiceInfos(serviceEndpoint.getWSDL());
        serviceInfo = infos[0];
        portInfo = serviceInfo.getPortInfos()[0];
    }

    public boolean selectMethodBySOAPAction(String soapAction, String xmlProtocol) {
        if (soapAction == null) return false;
        SOAPMethodInfo[] infos = portInfo.getMethodInfos(null);
        for (int i = 0; i < infos.length; i++) {
            if (soapAction.equals(infos[i].soapAction)) {
                methodInfo = infos[i];
                return true;
            }
        }
        return false;
    }

    public void selectMethodByFirstElement(String namespaceURI, String localName, String xmlProtocol) {
        SOAPMethodInfo[] infos = portInfo.getMethodInfos(localName);
        methodInfo = infos.length > 0 ? infos[0] : null;
    }

    public boolean isDocumentStyle() {
        return methodInfo != null && !methodInfo.rpcOperation;
    }

    /** The service object; null once an operation was looked for and the request names none of the endpoint's. */
    public Object getService() {
        return methodInfo == null && portInfo != null ? null : service;
    }

    public Object createService() throws Exception {
        return service.getClass().getDeclaredConstructor().newInstance();
    }

    public SOAPMethodInfo getMethodInfo() {
        return methodInfo;
    }

    public SOAPPortInfo getPortInfo() {
        return portInfo;
    }

    public SOAPServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    /** The service's public method of the operation's name, or of the Java method its mapping names. */
    public Method getMethod() {
        String name = methodInfo.operationName;
        for (int i = 0; operationMappings != null && i < operationMappings.length; i++) {
            if (name.equals(operationMappings[i].wsdlOperationName)) name = operationMappings[i].javaMethodName;
        }
        Method[] methods = service.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) return methods[i];
        }
        return null;
    }
}
