// Stand-in for the server core's connection of a request that a client sends.
package org.garnetor.transport.client;

import java.io.IOException;

import org.garnetor.transport.Connection;

public interface ClientConnection extends Connection {
    void setTimeout(int millis) throws IOException;
}
