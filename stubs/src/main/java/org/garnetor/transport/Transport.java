// Stand-in for the server core's transport: client connections for its scheme and, for a server transport, a
// listener that hands each accepted connection to its ConnectionHandler.
package org.garnetor.transport;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

public interface Transport {
    ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException;

    void load(Configurable configuration);

    void destroy();

    int getType();

    /** The TransportMethods the transport carries. */
    Set getMethods();

    void start(URI serverURI) throws TransportStartException;

    void stop();

    boolean isStarted();

    /** Sets the receiver of accepted connections; returns the previous one. */
    ConnectionHandler setHandler(ConnectionHandler handler);

    /** The server-local path of an absolute URI this transport listens on, or null. */
    String getLocalPath(URI absolute);

    /** The absolute URLs under which the server-local path is reached. */
    Endpoint[] getAbsolutePath(String local) throws MalformedURLException;
}
