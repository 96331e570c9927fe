/*
 * Client-side transport interceptor that carries the sticky cookie from one call to the next. It
 * wraps the incoming message so that a Set-Cookie in the response is recorded, then copies every
 * cookie recorded so far into the Cookie header of the outgoing request. Server connections pass
 * through untouched.
 */
package com.ixretia.wasp.lb_cookies_interceptor;

import com.garnetor.debug.Category;

import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;

public class LbClientInterceptor implements TransportInterceptor {

    private static Category log = Category.getCategory("com.ixretia.wasp.lb_cookies_interceptor.LbClientInterceptor");

    public void load(Configurable configuration) throws WaspInternalException {
        // intentionally empty, no configuration values
    }

    public void intercept(Connection connection, InterceptorChain chain, int direction)
            throws StopProcessingException, IOException {
        if (connection instanceof ServerConnection) return;

        // input interceptors
        String cookieHeader = null;
        InputMessage inputMessage = connection.getInputMessage();
        if (inputMessage != null) {
            connection.setInputMessage(new InputMessageWrapper(inputMessage));
        }

        // output interceptors
        cookieHeader = Utils.getClientCookies();
        // The cookies come from the current service client context. Null means nothing has been
        // recorded yet, so no Cookie header is sent. The stored string has the form 'name=value; '
        // repeated.
        if (cookieHeader != null) {
            OutputMessage outputMessage = connection.getOutputMessage();
            outputMessage.setStringHeader(Utils.COOKIE_HEADER_NAME, cookieHeader);
        }
    }

    public void destroy() {
        // intentionally empty
    }

}
