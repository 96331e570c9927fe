// Stand-in for the engine's selection of the service object and the operation of a SOAP call.
package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.lang.reflect.Method;

import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;

public interface InstanceSelector {

    /** Takes the endpoint's service object (of the instance id, else its own) and its WSDL model. */
    void init(WSRegistry registry, String instanceID, Object key, ServiceEndpointImpl serviceEndpoint) throws Exception;

    /** Selects the operation of the SOAPAction; false when none has it. */
    boolean selectMethodBySOAPAction(String soapAction, String xmlProtocol);

    /** Selects the operation of the first element of the SOAP body. */
    void selectMethodByFirstElement(String namespaceURI, String localName, String xmlProtocol);

    boolean isDocumentStyle();

    Object getService();

    /** A new service object of the endpoint's service class. */
    Object createService() throws Exception;

    SOAPMethodInfo getMethodInfo();

    SOAPPortInfo getPortInfo();

    SOAPServiceInfo getServiceInfo();

    Method getMethod();
}
