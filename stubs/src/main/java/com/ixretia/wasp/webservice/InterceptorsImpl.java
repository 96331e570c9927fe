// Stand-in for the server core's interceptor chain of a service endpoint.
package com.ixretia.wasp.webservice;

import org.garnetor.wasp.interceptor.InterceptorChain;
import org.ixretia.wasp.webservice.Interceptors;

public class InterceptorsImpl extends InterceptorChain implements Interceptors {

    /** Adds the interceptor registered under the name to the end of the chain. */
    public void addInterceptor(String name, int direction) {
        add(name, direction);
    }

    public void addInterceptor(String name, int direction, int position) {
        add(name, direction, position);
    }
}
