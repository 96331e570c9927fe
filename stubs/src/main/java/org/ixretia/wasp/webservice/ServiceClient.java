// Stand-in for the server core's service client (a Processing that sequences of a client are bound to): the address of a service, its port type, context data and
// client interceptor chain; createProxy gives a proxy that calls the service over SOAP (ServiceClientImpl).
package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.RegistryImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.Wasp;

public abstract class ServiceClient implements Processing {

    public static ServiceClient create(String url) throws LookupException {
        return create(url, null, null);
    }

    public static ServiceClient create(String url, Class portType) throws LookupException {
        return create(url, portType, null);
    }

    public static ServiceClient create(String url, Map contextData) throws LookupException {
        return create(url, null, contextData);
    }

    /** A client of the service at the URL; the context data (may be null) start its own. */
    public static ServiceClient create(String url, Class portType, Map contextData) throws LookupException {
        Wasp.init(); // the client transports
        try {
            ServiceClient client = new ServiceClientImpl(new Endpoint(url), portType, contextData);
            ((RegistryImpl) Registry.registry()).onLookup(client);
            return client;
        } catch (MalformedURLException e) {
            throw new WebServiceLookupException("Bad service URL: " + url, e);
        }
    }

    public abstract Object createProxy(Class iface);

    public abstract String getServiceURI();

    public abstract Class getServicePortType();

    public abstract Map getContextData();

    /** The client's own transport interceptors, run after the repository's "clientTransportInterceptors". */
    public abstract Interceptors getInterceptors();

    /** The client's context (its context data). */
    public abstract ServiceClientContext getContext();

    /** The call context whose data every call of this client carries besides the client's context data. */
    public abstract CallContext getCallContext();

    /** The client's settings, kept in memory. */
    public abstract org.garnetor.config.Configurable getConfigurable();
}
