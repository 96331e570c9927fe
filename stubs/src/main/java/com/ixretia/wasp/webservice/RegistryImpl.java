// Stand-in for the server core's registry of published endpoints and their listeners, and the persistent
// configuration of the endpoints. The object registered as
// "org.ixretia.wasp.webservice.IRegistry" is a ServiceManagerImpl, which extends this class.
package com.ixretia.wasp.webservice;

import com.garnetor.wasp.server.config.ServiceBindingConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.config.EndpointCreationListener;
import org.ixretia.wasp.webservice.IPersistentConfiguration;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.IServiceEndpointListener;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointListener;
import org.ixretia.wasp.webservice.ServiceClientListener;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

public class RegistryImpl implements IRegistry, IPersistentConfiguration {
    protected final Map<String, ServiceEndpointImpl> endpoints = new ConcurrentHashMap<>();
    private final List<ServiceEndpointListener> listeners = new CopyOnWriteArrayList<>();
    private final List<EndpointCreationListener> creationListeners = new CopyOnWriteArrayList<>();
    private final List<ServiceClientListener> clientListeners = new CopyOnWriteArrayList<>();

    private static Configurable settings(String type, String path) {
        Configurable c = Configurator.getConfigurable(type, path);
        return c != null ? c : Configurator.newRuntimeConfigurable();
    }

    /**
     * Makes the instance (settings <ServiceInstance name="path">) and the endpoint (settings
     * <ServiceBinding name="path">, whose debug flag puts "debugInterceptor" into the chain and whose <headerProcessors>
     * name the classes of its header processors), calls the
     * endpoint creation listeners with the endpoint current, tells the listeners, calls Initializable.init (either kind) and enables the instance.
     */
    public synchronized ServiceEndpoint publish(String path, Object service) throws PublishException {
        if (path == null || service == null) throw new PublishException("path and service are required");
        if (endpoints.containsKey(path)) throw new PublishException("already published: " + path);
        ServiceInstanceImpl instance = new ServiceInstanceImpl(service, settings("ServiceInstance", path), path);
        ServiceEndpointImpl endpoint = new ServiceEndpointImpl(path, instance, settings("ServiceBinding", path));
        if (((ServiceBindingConfig) endpoint.getConfigurable().narrow(ServiceBindingConfig.class)).isDebug())
            ((InterceptorsImpl) endpoint.getInterceptors()).addInterceptor("debugInterceptor", 3);
        String[] headerProcessors = ((ServiceBindingConfig) endpoint.getConfigurable().narrow(ServiceBindingConfig.class)).getHeaderProcessors();
        for (int i = 0; headerProcessors != null && i < headerProcessors.length; i++) {
            try {
                endpoint.getHeaderProcessors().insert((org.garnetor.xmlrpc.header.HeaderProcessor)
                        Class.forName(headerProcessors[i]).getConstructor().newInstance(), 3, true, null, null);
            } catch (ReflectiveOperationException e) {
                throw new PublishException("cannot make the header processor " + headerProcessors[i] + ": " + e);
            }
        }
        CurrentImpl.ThreadLocals t = CurrentImpl.get();
        org.ixretia.wasp.webservice.ServiceEndpointContext saved = t.serviceEndpointContext;
        t.serviceEndpointContext = endpoint.getContext();
        try {
            for (EndpointCreationListener l : creationListeners) l.serviceCreated();
        } finally {
            t.serviceEndpointContext = saved;
        }
        for (ServiceEndpointListener l : listeners) l.onPublish(endpoint);
        if (service instanceof Initializable) ((Initializable) service).init(instance);
        if (service instanceof org.garnetor.webservice.server.Initializable)
            ((org.garnetor.webservice.server.Initializable) service).init(instance);
        instance.enable();
        endpoints.put(path, endpoint);
        for (ServiceEndpointListener l : listeners)
            if (l instanceof IServiceEndpointListener) ((IServiceEndpointListener) l).onPublishDone(endpoint);
        return endpoint;
    }

    public synchronized void unpublish(String path) throws PublishException {
        ServiceEndpointImpl endpoint = endpoints.remove(path);
        if (endpoint == null) throw new PublishException("not published: " + path);
        for (ServiceEndpointListener l : listeners) l.onUnpublish(endpoint);
        endpoint.getServiceInstance().kill();
    }

    public ServiceEndpoint[] getServiceEndpoints() {
        return endpoints.values().stream().sorted((a, b) -> a.getPath().compareTo(b.getPath())).toArray(ServiceEndpoint[]::new);
    }

    public ServiceEndpoint getServiceEndpoint(String path) {
        return endpoints.get(path);
    }

    public void addListener(ServiceEndpointListener listener) {
        listeners.add(listener);
    }

    /** Adds a listener called for each endpoint published from now on, with the endpoint current. */
    public void addEndpointCreationListener(EndpointCreationListener listener) {
        creationListeners.add(listener);
    }

    public void removeListener(ServiceEndpointListener listener) {
        listeners.remove(listener);
    }

    public void addListener(ServiceClientListener listener) {
        clientListeners.add(listener);
    }

    public void removeListener(ServiceClientListener listener) {
        clientListeners.remove(listener);
    }

    /** Hands a new client to the client listeners (ServiceClient.create). */
    public void onLookup(ServiceClient client) throws LookupException {
        for (ServiceClientListener l : clientListeners) l.onLookup(client);
    }

    public Configurable getServiceEndpointConfiguration(ServiceEndpoint endpoint) {
        return Configurator.getConfigurable("ServiceBinding", endpoint.getPath());
    }

    /** The <interceptor name="name"> entry of a chain entry added by name (a runtime entry when the files have none). */
    public Configurable getInterceptorConfiguration(int position, ServiceEndpoint endpoint) {
        String name = ((InterceptorsImpl) endpoint.getInterceptors()).getName(position);
        if (name == null) return null;
        Configurable c = Configurator.getConfigurable("interceptor", name);
        if (c != null) return c;
        Configurable runtime = Configurator.newRuntimeConfigurable();
        ((com.garnetor.config.xml.XMLConfigurable) runtime).getConfigElement().setAttribute("name", name);
        return runtime;
    }

    /** Unpublishes every endpoint (at server stop). */
    public ServiceClient getServiceClient(Object proxy) {
        return ServiceClientImpl.clientOf(proxy);
    }

    public synchronized void unpublishAll() {
        for (String path : endpoints.keySet().toArray(new String[0])) {
            try {
                unpublish(path);
            } catch (PublishException e) {
                // a listener refused; the endpoint is gone anyway
            }
        }
    }
}
