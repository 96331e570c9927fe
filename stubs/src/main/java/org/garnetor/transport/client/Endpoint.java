// Stand-in for the server core's client endpoint: a URI that opens client connections through the transport
// registered for its scheme; each new connection of a service client's call runs the "clientTransportInterceptors"
// chain (a plain transport read, e.g. of a WSDL, runs none).
package org.garnetor.transport.client;

import com.garnetor.wasp.interceptor.InterceptorRepository;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Map;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.URI;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.ixretia.wasp.webservice.Current;

public class Endpoint extends URI {
    public Endpoint(URI uri) throws MalformedURLException {
        this(uri.toExternalForm());
    }

    public Endpoint(String uri) throws MalformedURLException {
        super(check(uri));
    }

    /** scheme://host:port, then the context path and the location (the path in it). */
    public Endpoint(String scheme, String domain, String host, int port, String contextPath, String location) {
        super(scheme + "://" + host + (port < 0 ? "" : ":" + port) + (contextPath == null ? "" : contextPath)
             + pathOf(location));
    }

    /** The path of a location given as a whole URI (getLocation), or the location itself. */
    private static String pathOf(String location) {
        if (location == null) return "";
        java.net.URI u = java.net.URI.create(location);
        return u.getScheme() != null ? (u.getRawPath() == null ? "" : u.getRawPath()) : location;
    }

    private static String check(String uri) throws MalformedURLException {
        try {
            if (java.net.URI.create(uri).getScheme() == null) throw new MalformedURLException("no scheme: " + uri);
            return uri;
        } catch (IllegalArgumentException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    public ClientConnection newConnection(TransportMethod method) throws IOException {
        return newConnection(method, Collections.EMPTY_MAP);
    }

    public ClientConnection newConnection(TransportMethod method, Map properties) throws IOException {
        TransportRepository repository = (TransportRepository) Context.getInstance(TransportRepository.class.getName());
        Transport t = repository == null ? null : repository.getTransportForName(getScheme());
        if (t == null) throw new MalformedURLException("no transport for " + toExternalForm());
        ClientConnection c = t.newConnection(this, method, properties);
        InterceptorRepository interceptors = (InterceptorRepository) Context.getInstance(InterceptorRepository.class.getName());
        InterceptorChain chain = interceptors == null || Current.getServiceClientContext() == null ? null : interceptors.getChain("clientTransportInterceptors");
        try {
            if (chain != null) chain.intercept(c, InterceptorChain.REQUEST);
        } catch (StopProcessingException e) {
            throw new IOException("a client interceptor stopped the call to " + toExternalForm(), e);
        }
        return c;
    }
}
