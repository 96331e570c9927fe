// Stand-in for the server core's raw service: a published object that answers the HTTP connection itself.
package org.ixretia.wasp.webservice;

import java.io.IOException;

import org.garnetor.transport.Connection;

public interface RawService {
    void process(Connection connection) throws IOException;
}
