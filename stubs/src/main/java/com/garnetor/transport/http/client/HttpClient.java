// Stand-in for the server core's HTTP client transport: opens client connections (HttpConnection) over sockets
// from its pool.
package com.garnetor.transport.http.client;

import com.garnetor.transport.util.SocketEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * newConnection creates a pool on demand if load was never called. It takes DEFAULT_PORT (80) when
 * the URI has no port and wraps the pooled socket in an HttpConnection. The server-side members do
 * nothing or return false, null or no endpoints.
 */
public class HttpClient implements Transport, VetoableChangeListener {
    protected int DEFAULT_PORT = 80;
    protected HttpPool pool;
    protected boolean requestChunking;

    public void load(Configurable conf) {
        if (pool == null) pool = new HttpPool(13);
        if (conf != null) conf.addVetoableChangeListener(this);
    }

    /** Nothing of the plain client changes at run time. */
    public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
    }

    public ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException {
        if (pool == null) load(null);
        int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
        SocketEx socket = pool.get(uri.getUserinfo(), uri.getHost(), port, 0, 0, properties);
        return newConnection(socket, uri, method, properties);
    }

    protected HttpConnection newConnection(SocketEx socket, URI endpoint, TransportMethod method, Map properties)
            throws IOException {
        return new HttpConnection(socket, endpoint, method, requestChunking);
    }

    public void destroy() {
    }

    /** 2: a client-only transport. */
    public int getType() { return 2; }

    public Set getMethods() { return Set.of(TransportMethod.GET, TransportMethod.POST); }

    public void start(URI serverURI) {
    }

    public void stop() {
    }

    public boolean isStarted() { return false; }

    public ConnectionHandler setHandler(ConnectionHandler handler) { return null; }

    public String getLocalPath(URI absolute) { return null; }

    public Endpoint[] getAbsolutePath(String local) { return new Endpoint[0]; }
}
