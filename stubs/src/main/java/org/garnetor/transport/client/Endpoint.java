// Stand-in for the server core's client endpoint: a URI that opens client connections through the transport
// registered for its scheme.
package org.garnetor.transport.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Map;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.URI;
import org.garnetor.wasp.Context;

public class Endpoint extends URI {
    public Endpoint(String uri) throws MalformedURLException {
        super(check(uri));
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
        return t.newConnection(this, method, properties);
    }
}
