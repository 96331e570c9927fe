// Stand-in for the server core's transport made of a client part and a server part for one scheme (the HTTP
// transport: HttpClient and Jetty; the HTTPS transport extends it with its own parts).
package com.garnetor.transport;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

public class ClientServerTransport implements Transport {
    protected Transport client;
    protected Transport server;

    public ClientServerTransport() {
    }

    public ClientServerTransport(Transport client, Transport server) {
        this.client = client;
        this.server = server;
    }

    public void load(Configurable c) {
        client.load(c);
        server.load(c);
    }

    public ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException {
        return client.newConnection(uri, method, properties);
    }

    public void destroy() {
        client.destroy();
        server.destroy();
    }

    public int getType() { return 3; }

    public Set getMethods() {
        Set s = new LinkedHashSet(client.getMethods());
        s.addAll(server.getMethods());
        return s;
    }

    public void start(URI serverURI) throws TransportStartException { server.start(serverURI); }

    public void stop() { server.stop(); }

    public boolean isStarted() { return server.isStarted(); }

    public ConnectionHandler setHandler(ConnectionHandler handler) { return server.setHandler(handler); }

    public String getLocalPath(URI absolute) { return server.getLocalPath(absolute); }

    public Endpoint[] getAbsolutePath(String local) throws MalformedURLException { return server.getAbsolutePath(local); }
}
