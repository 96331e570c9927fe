/*
 * Starts a server on a free port, publishes a raw echo handler at /echo and inserts a transport
 * interceptor into that endpoint's chain, then checks over HTTP that the interceptor runs before
 * the handler and can refuse a request. The static base holds the server's root URL; it is set
 * once in start and read by both tests, and stop shuts the server after all tests.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixretia.wasp.webservice.InterceptorsImpl;

import java.nio.charset.StandardCharsets;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RawServiceTest {
    /**
     * Root URL read back from Wasp after the start, because the port is only known once the server
     * is listening.
     */
    static String base;

    /** Puts a mark into the call context; refuses requests with ?deny. */
    static class Marker implements TransportInterceptor {
        public void load(Configurable c) {}

        public void destroy() {}

        /**
         * A request carrying a deny parameter gets status 403, and the thrown
         * StopProcessingException keeps the echo handler from running; any other request gets the
         * "mark" entry that the echo handler reads.
         */
        public void intercept(Connection c, InterceptorChain chain, int position) throws StopProcessingException {
            if (c.getURI().getParameter("deny") != null) {
                c.getOutputMessage().setStatusCode(403);
                throw new StopProcessingException();
            }
            Current.getCallContext().getContextData().put("mark", "intercepted at " + position);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Http.home();
        // Port 0 lets the server take any free port, so no two runs clash over a fixed one.
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        RawService echo = c -> {
            c.getOutputMessage().setContentType("text/plain");
            String body = new String(c.getInputMessage().readAllBytes(), StandardCharsets.UTF_8);
            // The reply is the interceptor's mark, ": " and the request body, for example
            // "intercepted at 0: hello" for the body "hello".
            c.getOutputMessage().write((Current.getCallContext().getContextData().get("mark") + ": " + body).getBytes(StandardCharsets.UTF_8));
        };
        // The interceptor is inserted with index 3, yet the test below expects intercept to
        // receive position 0, so that index is not the position handed to intercept.
        ServiceEndpoint endpoint = Registry.publish("/echo", echo);
        ((InterceptorsImpl) endpoint.getInterceptors()).insert(new Marker(), 3);
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    @Test
    void requestReachesProcessThroughTheChain() throws Exception {
        // Http.call returns the status as element 0 and the body as element 1.
        assertEquals("200", Http.call(base + "/echo", "hello")[0]);
        assertEquals("intercepted at 0: hello", Http.call(base + "/echo", "hello")[1]);
    }

    @Test
    void interceptorCanStopTheRequest() throws Exception {
        // The deny parameter takes the Marker's refusing branch.
        assertEquals("403", Http.call(base + "/echo?deny=1", "hello")[0]);
    }
}
