// Stand-in for the server core's connection of a request that the server received.
package org.garnetor.transport.server;

import org.garnetor.transport.Connection;

public interface ServerConnection extends Connection {
    /** The address of the calling client. */
    String getClientAddress();
}
