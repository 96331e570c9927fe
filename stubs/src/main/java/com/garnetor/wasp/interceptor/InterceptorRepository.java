// Stand-in for the server core's repository of named interceptors and interceptor chains.
package com.garnetor.wasp.interceptor;

import java.util.Set;

import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorChain;

public interface InterceptorRepository {
    /** The interceptor of the name, or null. */
    Interceptor getInterceptor(String name);

    void addInterceptor(String name, Interceptor interceptor);

    /** Makes, loads and adds an interceptor of the class unless the name is taken. */
    void addInterceptorIfNotExists(String name, Class type) throws Exception;

    void removeInterceptor(String name);

    Set getInterceptorNames();

    /** The chain of the name (e.g. "clientTransportInterceptors"), or null. */
    InterceptorChain getChain(String name);
}
