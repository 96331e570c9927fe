/*
 * Server-side transport interceptor that issues the sticky cookie. For each server connection it
 * wraps the output message in CookieSetterWrapper, then reads the request's Cookie header. When
 * the sticky cookie is absent, it stores a new value in the call context under COOKIE_VALUE_KEY:
 * the configured constant, or a random hex id. The wrapper reads that value on the first status
 * code or write and emits it as a Set-Cookie header. When the request already carries the cookie,
 * intercept stores nothing, so the call context is the only link between the two parts.
 */
package com.ixretia.wasp.lb_cookies_interceptor;

import com.garnetor.debug.Category;

import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.webservice.Current;

public class LbServerInterceptor implements TransportInterceptor {

    private static Category log = Category.getCategory("com.ixretia.wasp.lb_cookies_interceptor.LbServerInterceptor");

    private String stickyName;
    private String cookieValue;

    /**
     * Constructor.
     * @param stickyName is the name of the sticky cookie.
     * @param cookieValue - constant value to pick as cookie value. If <code>null</code>, a random
     * value is generated for each request that carries no sticky cookie.
     */
    public LbServerInterceptor(String stickyName, String cookieValue) {
        this.stickyName = stickyName;
        this.cookieValue = cookieValue;
    }

    public void load(Configurable configuration) throws WaspInternalException {
        // intentionally empty, no configuration values
    }

    /**
     * Adds Set-Cookie lazily, just before the first status code or body byte, so the header
     * precedes any output. It looks up the value at that moment, not at construction, because
     * intercept wraps the message before it stores the value in the context.
     */
    private static class CookieSetterWrapper extends OutputMessageWrapper {
        private boolean hasBeenSet = false;
        private String stickyName;

        public CookieSetterWrapper(OutputMessage message, String stickyName) {
            super(message);
            this.stickyName = stickyName;
        }

        /**
         * hasBeenSet becomes true even when the context holds no value, so the lookup happens once
         * per wrapper. For example, name sticky-cookie and id 1a2b give 'sticky-cookie=1a2b;
         * path=/; version=1;'.
         */
        private void setCookie(String from) {
            if (hasBeenSet) return;
            String newId = (String) Current.getCallContext().getContextData().get(COOKIE_VALUE_KEY);

            if (newId != null) {
                super.setStringHeader(Utils.SET_COOKIE_HEADER_NAME, stickyName+"="+newId+"; path=/; version=1;");
            }
            hasBeenSet = true;
        }

        public void setStatusCode(int sc) {
            setCookie("setStatusCode(int)");
            super.setStatusCode(sc);
        }

        public void write(byte[] b) throws IOException {
            setCookie("write(byte[])");
            super.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            setCookie("write(byte[]),int,int");
            super.write(b, off, len);
        }

        public void write(int b) throws IOException {
            setCookie("write(int)");
            super.write(b);
        }
    }

    public void intercept(Connection connection, InterceptorChain chain, int direction)
            throws StopProcessingException, IOException {
        // Client connections are handled by LbClientInterceptor and are ignored here.
        if (connection instanceof ClientConnection) return;

        // output interceptor - the cookie is set on the first output operation
        if (connection.getOutputMessage() != null) {
            // The wrapper must be in place before any response output, or the first write would go
            // out without the cookie.
            connection.setOutputMessage(new CookieSetterWrapper(connection.getOutputMessage(), stickyName));
        }

        // input interceptor
        InputMessage inputMessage = connection.getInputMessage();
        String cookieHeader = null;
        if (inputMessage != null) {
            cookieHeader = inputMessage.getStringHeader(Utils.COOKIE_HEADER_NAME);
        }
        String stickyValue = null;
        if (cookieHeader != null) {
            // getCookie returns null when the Cookie header lacks the sticky name, which marks the
            // request as a new session.
            stickyValue=Utils.getCookie(cookieHeader, stickyName);
        }

        if (stickyValue == null) {
            // Session is new one
            connection.getOutputMessage();
            // A configured cookieValue gives every new session the same id. Otherwise genId
            // returns a random 64-bit value in hex, up to 16 digits long.
            String newId = (cookieValue == null) ? Utils.genId(): cookieValue;

            Current.getCallContext().getContextData().put(COOKIE_VALUE_KEY, newId);
        }
    }

    public void destroy() {
        // intentionally empty
    }

    /**
     * Call-context key that carries the new sticky value from intercept to CookieSetterWrapper.
     */
    public static final String COOKIE_VALUE_KEY = "cookie.value.key";
}
