// Stand-in for the server core's service endpoint: the path a service instance is published under.
package org.ixretia.wasp.webservice;

import javax.xml.namespace.QName;

public interface ServiceEndpoint extends Processing {
    String getPath();

    ServiceInstance getServiceInstance();

    Interceptors getInterceptors();

    /** The SOAP header processors called around each call of the endpoint. */
    HeaderProcessors getHeaderProcessors();

    ServiceEndpointContext getContext();

    /** The endpoint's settings (<ServiceBinding name="path">). */
    org.garnetor.config.Configurable getConfigurable();

    /** The service name of the endpoint's WSDL. */
    QName getWSDLServiceName();

    /** 0 or 1 for a service called by POST, 2 for one called by GET. */
    int getServiceType();

    /** The endpoint's WSDL. */
    javax.wsdl.Definition getWSDL() throws Exception;

    /** The address the WSDL gives for the endpoint when it is set, else null. */
    String getServiceURL();
}
