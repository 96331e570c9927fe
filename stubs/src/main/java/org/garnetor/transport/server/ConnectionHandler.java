// Stand-in for the server core's receiver of the connections a server transport accepts.
package org.garnetor.transport.server;

import java.io.IOException;

public interface ConnectionHandler {
    void handle(ServerConnection connection) throws IOException;
}
