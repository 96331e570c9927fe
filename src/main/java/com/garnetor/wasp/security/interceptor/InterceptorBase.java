/*
 * Base for the secured-transport interceptors, declaring the client hook that drops a cached
 * security context and the header names and marker value used for secured message bodies.
 */
package com.garnetor.wasp.security.interceptor;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;

public abstract class InterceptorBase implements TransportInterceptor
{
    public InterceptorBase()
    {
    }
    protected int mode;
    public abstract void intercept(Connection connection, InterceptorChain intChain, int pos);
    public abstract void load(Configurable config) throws WaspInternalException;
    public abstract void destroy();

    // client side method
    public abstract void removeClientContext(String uri);

    /**
     * Marker value set under SECURE_CONTENT_TYPE_NAME on secured requests; ORIGIN_HEADER_TYPE_NAME
     * carries the body's original content type, which SecureInputMessage reports as Content-type.
     */
    public static final String SECURE_CONTENT_TYPE = "x-garnetor/secured";
    public static final String SECURE_CONTENT_TYPE_NAME = "x-garnetor-content-type";
    public static final String ORIGIN_HEADER_TYPE_NAME = "x-garnetor-orig-type";
}
