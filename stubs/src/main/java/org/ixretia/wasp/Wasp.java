// Stand-in for the server core's runtime entry point: init() reads the server home (property wasp.location,
// default wasp/) and registers the core objects in Context (configuration, timer, transports (http, https, and the ones
// that the settings name in <transport name="scheme"><className>, loaded with their entry), interceptor
// repository with "debugInterceptor", registry, the client header processors "clientHeaderProcessors" that the
// settings name in <clientHeaderProcessor name="..."><className>, the security Currents and client interceptors, the
// modules the settings name in <module name="..."><className>) and publishes the core services that the settings name,
// startServer(url) starts the transport of the URL's scheme listening on it and handing
// its connections to the registry, destroy() stops everything.
package org.ixretia.wasp;

import org.garnetor.wasp.ProtocolRepository;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.transport.ClientServerTransport;
import com.garnetor.transport.http.client.HttpClient;
import com.garnetor.transport.http.server.Jetty;
import com.garnetor.wasp.interceptor.DebugInterceptor;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.security.providerbase.ClientProviderBase;
import com.ixretia.wasp.ServiceManagerImpl;
import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.ContextAccess;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.webservice.HeaderProcessors;
import org.ixretia.wasp.webservice.IPersistentConfiguration;
import org.ixretia.wasp.webservice.Registry;

public class Wasp implements IWasp {
    private static Map<String, Object> initialArguments;
    private static String location;
    private static List<Module> modules = new ArrayList<>();

    /** Reads the server home and registers the configuration, timer and runtime in Context; once. */
    public static synchronized void init() {
        if (location != null) return;
        String home = System.getProperty("wasp.location", "wasp/");
        location = new File(home).getAbsoluteFile().toURI().toString();
        initialArguments = new HashMap<>();
        initialArguments.put("wasp.location", location);
        XMLConfigurator configurator = new XMLConfigurator();
        Map<String, Object> args = new HashMap<>(getInitialArguments());
        args.putIfAbsent("wasp.config.location", "conf");
        configurator.init(args);
        ContextAccess.put("org.garnetor.config.IConfigurator", configurator);
        ContextAccess.put("org.garnetor.config.Configurator", new Configurator());
        ContextAccess.put("java.util.Timer", new Timer("wasp-timer", true));
        ContextAccess.put("org.ixretia.wasp.Wasp", new Wasp());
        ContextAccess.put("org.garnetor.wasp.ProtocolRepository", new ProtocolRepository());
        ContextAccess.put("org.garnetor.wasp.serialization.SerializationRepository", new SerializationRepositoryImpl());
        TransportRepository transports = new TransportRepository();
        transports.addTransport("http", new ClientServerTransport(new HttpClient(), new Jetty()));
        // HTTPS: the transport of the scheme "https" (Jettys, HttpsClient; <transport name="https">, keys from <keyStore>)
        Transport https = new com.garnetor.transport.https.Https();
        Configurable httpsConf = Configurator.getConfigurable("transport", "https");
        https.load(httpsConf != null ? httpsConf : Configurator.newRuntimeConfigurable());
        transports.addTransport("https", https);
        for (Configurable c : Configurator.getTopEntries("transport")) {
            String className = ((CoreService) c.narrow(CoreService.class)).getClassName();
            if (className == null) continue;
            try {
                Transport t = (Transport) Class.forName(className).getConstructor().newInstance();
                t.load(c);
                transports.addTransport(c.getName(), t);
            } catch (Exception e) {
                throw new RuntimeWrappedException(e);
            }
        }
        ContextAccess.put(TransportRepository.class.getName(), transports);
        ContextAccess.put(InterceptorRepository.class.getName(), new InterceptorRepositoryImpl());
        ServiceManagerImpl registry = new ServiceManagerImpl();
        ContextAccess.put("org.ixretia.wasp.webservice.IRegistry", registry);
        ContextAccess.put(IPersistentConfiguration.class.getName(), registry);
        ContextAccess.put("org.garnetor.wasp.wsdl.WSDLRepository", new WSDLRepository());
        ContextAccess.put("org.ixretia.wasp.admin.PackageRepository", new com.ixretia.wasp.admin.PackageRepositoryImpl());
        // the JAX-RPC handler chains run around served and client calls; the WS-RM handler in both
        org.ixretia.wasp.handler.HandlerRepository handlers = new org.ixretia.wasp.handler.HandlerRepository();
        String[] chains = {org.ixretia.wasp.handler.HandlerRepository.SERVER_CHAIN, org.ixretia.wasp.handler.HandlerRepository.CLIENT_CHAIN};
        for (int i = 0; i < chains.length; i++) {
            org.ixretia.wasp.handler.WaspHandlerInfo wsrm = org.ixretia.wasp.handler.WaspHandlerInfo.create(com.ixretia.wasp.wsrm.feb2005.Handler.class);
            wsrm.setDirection(org.ixretia.wasp.handler.WaspHandlerInfo.DIRECTION_ALL);
            handlers.getHandlerChain(chains[i]).registerHandler(wsrm);
        }
        ContextAccess.put("wasp.core.jaxrpc_handler_repository", handlers);
        ContextAccess.put("org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory", new org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory());
        ContextAccess.put(org.garnetor.xml.TokenizerFactory.class.getName(), new org.garnetor.xml.TokenizerFactory());
        ((InterceptorRepository) Context.getInstance(InterceptorRepository.class.getName()))
                .addInterceptor("debugInterceptor", new DebugInterceptor());
        HeaderProcessors clientHeaderProcessors = new HeaderProcessors();
        for (Configurable c : Configurator.getTopEntries("clientHeaderProcessor")) {
            try {
                String className = ((CoreService) c.narrow(CoreService.class)).getClassName();
                clientHeaderProcessors.insert((HeaderProcessor) Class.forName(className).getConstructor().newInstance(), 3, false, null, null);
            } catch (Exception e) {
                throw new RuntimeWrappedException(e);
            }
        }
        ContextAccess.put("clientHeaderProcessors", clientHeaderProcessors);
        // what a client program needs as well as the server: the security Currents (the client one hands on to the
        // server one inside a served call), the providers' client interceptors, and the modules of the settings
        // (<module name="name"><className>, loaded and initialised here, destroyed by destroy())
        ContextAccess.put("org.garnetor.security.server.Current", new com.garnetor.wasp.security.server.CurrentImpl());
        ContextAccess.put("org.garnetor.security.client.Current", new com.garnetor.wasp.security.server.ClientCurrentImpl());
        InterceptorRepository interceptors = (InterceptorRepository) Context.getInstance(InterceptorRepository.class.getName());
        interceptors.addInterceptor(ClientProviderBase.HTTP_BASIC_CLIENT_INTERCEPTOR_NAME, new com.garnetor.wasp.security.http.basic.ClientInterceptor());
        interceptors.addInterceptor(ClientProviderBase.HTTP_DIGEST_CLIENT_INTERCEPTOR_NAME, new com.garnetor.wasp.security.http.digest.ClientInterceptor());
        interceptors.addInterceptor(ClientProviderBase.KERBEROS_CLIENT_INTERCEPTOR_NAME, new com.garnetor.wasp.security.kerberos.KrbClientInterceptor());
        com.garnetor.wasp.security.interceptor.ClientInterceptor spkm = new com.garnetor.wasp.security.interceptor.ClientInterceptor();
        spkm.load(null);
        interceptors.addInterceptor(ClientProviderBase.SPKM_CLIENT_INTERCEPTOR_NAME, spkm);
        modules = new ArrayList<>();
        for (Configurable c : Configurator.getTopEntries("module")) {
            if (((CoreService) c.narrow(CoreService.class)).getClassName() == null) continue;
            Module m = (Module) newInstance(c);
            try {
                m.load(c);
                m.init();
            } catch (WaspInternalException e) {
                throw new RuntimeWrappedException(e);
            }
            modules.add(m);
        }
        for (Configurable c : Configurator.getTopEntries("service")) {
            try {
                String className = ((CoreService) c.narrow(CoreService.class)).getClassName();
                Registry.publish(c.getName(), Class.forName(className).getConstructor().newInstance());
            } catch (Exception e) {
                throw new RuntimeWrappedException(e);
            }
        }
    }

    private static Object newInstance(Configurable c) {
        try {
            return Class.forName(((CoreService) c.narrow(CoreService.class)).getClassName()).getConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /** A core service (<service name="path"><className>), transport or client header processor of the settings. */
    public interface CoreService {
        String getClassName();
    }

    private static Transport transport(String scheme) {
        TransportRepository r = (TransportRepository) Context.getInstance(TransportRepository.class.getName());
        return r == null ? null : r.getTransportForName(scheme);
    }

    /** Starts the runtime (init() first when needed) and a listener on the URL, e.g. http://localhost:6060. */
    public static synchronized void startServer(String url) {
        init();
        URI uri = new URI(url);
        Transport t = transport(uri.getScheme());
        if (t == null) throw new IllegalArgumentException("no transport for " + url);
        Configurable conf = Configurator.getConfigurable("transport", uri.getScheme());
        t.load(conf != null ? conf : Configurator.newRuntimeConfigurable());
        t.setHandler((ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry"));
        try {
            t.start(uri);
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /** The absolute URL of a server path on the listening transport of the scheme, or null. */
    public static String getAbsolutePath(String scheme, String path) {
        Transport t = transport(scheme);
        try {
            Endpoint[] e = t == null || !t.isStarted() ? new Endpoint[0] : t.getAbsolutePath(path);
            return e.length == 0 ? null : e[0].toExternalForm();
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    /** Stops the listeners and the timer and forgets every registered object. */
    public static synchronized void destroy() {
        if (location == null) return;
        for (int i = modules.size() - 1; i >= 0; i--) modules.get(i).destroy();
        ServiceManagerImpl registry = (ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        registry.unpublishAll();
        TransportRepository r = (TransportRepository) Context.getInstance(TransportRepository.class.getName());
        for (Object name : r.getTransportNames()) r.getTransportForName((String) name).destroy();
        Timer timer = (Timer) Context.getInstance("java.util.Timer");
        if (timer != null) timer.cancel();
        ContextAccess.clear();
        location = null;
        initialArguments = null;
    }

    /** The server home as a file: URL ending with '/'. */
    public static String getWaspLocation() {
        init();
        return location;
    }

    /** The arguments the runtime was started with, the system properties among them. */
    public static Map getInitialArguments() {
        init();
        Map<String, Object> all = new HashMap<>();
        System.getProperties().forEach((k, v) -> all.put((String) k, v));
        all.putAll(initialArguments);
        return all;
    }

    /** From the property wasp.xml.protocols (comma separated), default "soap11,soap12" (SOAP 1.1 first). */
    public String[] getDefaultXMLProtocols() {
        return ((String) getInitialArguments().getOrDefault("wasp.xml.protocols", "soap11,soap12")).split(",");
    }

    public boolean isWsiCompliant() {
        return Boolean.parseBoolean((String) getInitialArguments().get("wasp.wsi.compliant"));
    }
}
