// Stand-in for the server core's settings of a named interceptor chain (<InterceptorChain name="...">).
package com.garnetor.wasp.config;

public interface InterceptorChainConfig {
    String getName();

    void setName(String name);

    void setClassName(String className);

    InterceptorConfig[] getInterceptors();

    void setInterceptors(InterceptorConfig[] interceptors);

    InterceptorConfig newInterceptor();

    /** An interceptor of the chain by its repository name and its directions. */
    interface InterceptorConfig {
        String getInstanceName();

        void setInstanceName(String name);

        void setIn(boolean in);

        void setOut(boolean out);
    }
}
