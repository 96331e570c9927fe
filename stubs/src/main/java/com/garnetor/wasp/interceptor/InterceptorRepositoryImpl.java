// Stand-in for the server core's interceptor repository, registered in Context under its interface name.
package com.garnetor.wasp.interceptor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorChain;

public class InterceptorRepositoryImpl implements InterceptorRepository {
    private final Map<String, Interceptor> interceptors = new ConcurrentHashMap<>();
    private final Map<String, InterceptorChain> chains = new ConcurrentHashMap<>();

    public InterceptorRepositoryImpl() {
        chains.put("clientTransportInterceptors", new InterceptorChain());
    }

    public Interceptor getInterceptor(String name) {
        return interceptors.get(name);
    }

    public void addInterceptor(String name, Interceptor interceptor) {
        interceptors.put(name, interceptor);
    }

    public synchronized void addInterceptorIfNotExists(String name, Class type) throws Exception {
        if (interceptors.containsKey(name)) return;
        Interceptor i = (Interceptor) type.getConstructor().newInstance();
        Configurable c = Configurator.getConfigurable("interceptor", name);
        i.load(c != null ? c : Configurator.newRuntimeConfigurable());
        interceptors.put(name, i);
    }

    public void removeInterceptor(String name) {
        Interceptor i = interceptors.remove(name);
        if (i != null) i.destroy();
    }

    public Set getInterceptorNames() {
        return interceptors.keySet();
    }

    public InterceptorChain getChain(String name) {
        return chains.get(name);
    }
}
