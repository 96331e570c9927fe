package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A service endpoint of the package: the path its service instance is published at.
 */
public interface ServiceEndpoint {
    int SERVICE_TYPE_JAVA = 0;
    int SERVICE_TYPE_XML = 1;
    int SERVICE_TYPE_RAW = 2;
    int SERVICE_TYPE_DEFAULT = 3;

    QName getName();

    String getPath();

    ServiceInstance getServiceInstance();

    /** One of the SERVICE_TYPE_ values. */
    int getServiceType();

    QName getWsdlServiceQName();

    /** The WSDL file (relative to WASP-INF/wsdl), or null. */
    String getWsdlURI();

    Documentation getDocumentation();

    Processing getProcessing();

    Configuration getConfiguration();
}
