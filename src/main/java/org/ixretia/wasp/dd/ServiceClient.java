package org.ixretia.wasp.dd;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * A client of a service that the package calls.
 */
public interface ServiceClient {
    URL getServiceURI();

    QName getServicePortType();

    String getAsyncTransport();

    Long getAsyncTimeout();

    Documentation getDocumentation();

    Processing getProcessing();
}
