// Stand-in for the server core's transport interceptor: sees (and may wrap) each connection of an endpoint.
package org.garnetor.wasp.interceptor;

import java.io.IOException;

import org.garnetor.transport.Connection;

public interface TransportInterceptor extends Interceptor {
    /** @param position the interceptor's index in the chain */
    void intercept(Connection connection, InterceptorChain chain, int position) throws StopProcessingException, IOException;
}
