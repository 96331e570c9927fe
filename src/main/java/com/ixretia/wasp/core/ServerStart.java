package com.ixretia.wasp.core;

import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.security.providerbase.ServerProviderBase;
import com.garnetor.wasp.security.server.ServiceCreationListenerImpl;
import com.garnetor.wasp.server.PingServiceImpl;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.webservice.InterceptorsImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.monitoring.log4j.Log4JAdapter;
import com.ixretia.wasp.admin.interceptor.DataThroughputInterceptor;
import com.ixretia.wasp.admin.interceptor.MsgSizeCheckerInterceptor;
import com.ixretia.wasp.admin.interceptor.PerformanceInterceptor;
import com.ixretia.wasp.management.services.filesystem.FileSystemImpl;
import com.ixretia.wasp.mgmt.AdminServiceImpl;
import com.ixretia.web.invocation.ConsoleRawService;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.monitoring.EventManager;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointListener;

/**
 * Starts the server: the runtime (with the core services and interceptors its settings in wasp/conf name),
 * the project's modules, interceptors and services, and the HTTP listener. The URL is the wasp.server.url
 * system property (default http://localhost:6060); the server stops on exit (Ctrl-C).
 */
public class ServerStart {
    private static final List<Module> modules = new ArrayList<>();
    private static Log4JAdapter log4j;

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("wasp.server.url", "http://localhost:6060");
        start(url);
        Runtime.getRuntime().addShutdownHook(new Thread(ServerStart::stop));
        System.out.println("Server is listening on " + url);
    }

    public static synchronized void start(String url) throws WaspInternalException, PublishException {
        // (1) the runtime: settings, registry, transports, core services (wasp/conf/server.xml)
        Wasp.init();
        // (2) modules: load(module, name) reads <module name="name"> of wasp/conf
        load(new com.ixretia.wasp.persistentstore.PersistentStoreModule(), "PersistentStore");
        load(new com.ixretia.wasp.sequence.SequenceRegistryImpl(), "SequenceRegistry");
        load(new com.ixretia.wasp.jta.TxModule(), "TxModule");
        // the WS-RM cluster handler around the WS-RM handler: messages of sequences other nodes own are dropped
        load(new com.ixretia.wasp.wsrm.lb.Module(), "WsrmLbModule");
        // monitoring: the log4j adapter (<loggerListener name="log4j">) writes the events EventManager fires
        Configurable monitoring = Configurator.getConfigurable("loggerListener", "log4j");
        if (monitoring != null) {
            log4j = new Log4JAdapter();
            log4j.init(monitoring);
            EventManager.addListener(log4j);
        }
        load(new com.ixretia.wasp.admin.hotdeploy.HotDeployerImpl(), "HotDeployer");
        // the SNMP agent (<module name="SnmpModule">, wasp/conf/snmp.xml), which the console's SNMP pages set up
        load(new com.ixretia.wasp.admin.snmp.agent.SnmpModule(), "SnmpModule");
        // (3) interceptors: InterceptorRepository (Context) addInterceptor(name, instance)
        InterceptorRepository interceptors = (InterceptorRepository) Context.getInstance(InterceptorRepository.class.getName());
        interceptors.addInterceptor("performanceInterceptor", new PerformanceInterceptor());
        interceptors.addInterceptor("dataThroughputInterceptor", new DataThroughputInterceptor());
        interceptors.addInterceptor("msgSizeCheckerInterceptor", new MsgSizeCheckerInterceptor());
        // a served endpoint with a size limit kept in the settings gets the size checker in its chain again
        Registry.addListener(new ServiceEndpointListener() {
            public void onPublish(ServiceEndpoint endpoint) {
                if (((ServiceEndpointImpl) endpoint).getType() != 1 && MsgSizeCheckerInterceptor.getLimit(endpoint.getPath()) >= 0)
                    ((InterceptorsImpl) endpoint.getInterceptors()).addInterceptor("msgSizeCheckerInterceptor", 1);
            }

            public void onUnpublish(ServiceEndpoint endpoint) {
            }
        });
        // security: the providers' server interceptors, and the listener giving each new endpoint the providers
        // of its <ServiceBinding> (or the default ones); Wasp.init makes the client parts (the https transport, the Currents,
        // the client interceptors and the modules of wasp/conf, the LB module among them), for client programs too
        addInterceptor(ServerProviderBase.HTTP_BASIC_SERVER_INTERCEPTOR_NAME, com.garnetor.wasp.security.http.basic.ServerInterceptor.class);
        addInterceptor(ServerProviderBase.HTTP_DIGEST_SERVER_INTERCEPTOR_NAME, com.garnetor.wasp.security.http.digest.ServerInterceptor.class);
        addInterceptor(ServerProviderBase.KERBEROS_SERVER_INTERCEPTOR_NAME, com.garnetor.wasp.security.kerberos.KrbServerInterceptor.class);
        addInterceptor(ServerProviderBase.SPKM_SERVER_INTERCEPTOR_NAME, com.garnetor.wasp.security.interceptor.ServerInterceptor.class);
        addInterceptor(ServerProviderBase.SSL_SERVER_INTERCEPTOR_NAME, com.garnetor.wasp.security.ssl.SSLInterceptor.class);
        ((ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry")).addEndpointCreationListener(new ServiceCreationListenerImpl());
        // authorization: the policy <server home>/conf/policy.xml (XMLUpdateablePolicy), asked for endpoints requiring authorization
        java.io.File policy = new java.io.File(new java.io.File(java.net.URI.create(Wasp.getWaspLocation())), "conf/policy.xml");
        if (policy.exists()) InitialReferencesRegistrar.addInitialReference(org.ixretia.security.policy.UpdateablePolicy.class.getName(),
                new com.ixretia.security.policy.xml.XMLUpdateablePolicy(java.util.Collections.singletonMap("wasp.policy.xml.file", policy.getPath())));
        // (4) services: Registry.publish(path, service)
        for (Module m : modules) m.init();
        Registry.publish("/PingService/", new PingServiceImpl());
        Registry.publish("/invocationConsole", new ConsoleRawService());
        // the SPKM session manager: sets up the SPKM contexts of "<endpoint>?select=session_manager" (<SessionManagerConfig name="main">)
        Registry.publish("*/session_manager", new com.garnetor.wasp.security.smanager.SessionManager());
        // the Administration Console, where the server home configures it (wasp/conf/console.xml)
        if (Configurator.getConfigurable("ServiceInstance", "/admin/console") != null)
            Registry.publish("/admin/console", new com.ixretia.wasp.management.console.web.ConsoleRawService());
        Registry.publish("/internal/jta-dl", new com.ixretia.wasp.jta.JTAServiceImpl());
        Registry.publish("/internal/jta", new com.ixretia.wasp.jta.JTAServiceImpl());
        Registry.publish("/admin/AdminService", new AdminServiceImpl());
        Registry.publish("/admin/FileSystem/*", new FileSystemImpl());
        Registry.publish("/admin/PolicyManagement", new com.ixretia.wasp.admin.security.PolicyManagementImpl());
        Registry.publish("/admin/SecureService", new com.ixretia.wasp.admin.security.SecureServiceImpl());
        // the deployment and security info services the console calls (<sysService> in wasp/conf/console.xml)
        Registry.publish("/admin/DeployService", new com.ixretia.wasp.admin.SecureDeployService());
        Registry.publish("/admin/SecurityInfoService", new com.ixretia.wasp.admin.security.SecurityInfoServiceImpl());
        // the CA service: issues certificates with the key store's CA key (<ServiceInstance name="/CAService/">)
        Registry.publish("/CAService/", new com.garnetor.wasp.security.ca.CAImpl());
        // the WSDL compiler service: the compiled interfaces of a WSDL as a jar
        Registry.publish("/util/WSDLCompilerService", new com.ixretia.wasp.management.services.wsdlc.WSDLCompilerServiceImpl());
        // (5) listen
        Wasp.startServer(url);
    }

    static void load(Module module, String name) throws WaspInternalException {
        Configurable c = Configurator.getConfigurable("module", name);
        module.load(c != null ? c : Configurator.newRuntimeConfigurable());
        modules.add(module);
    }

    static void addInterceptor(String name, Class type) throws WaspInternalException {
        try {
            ((InterceptorRepository) Context.getInstance(InterceptorRepository.class.getName())).addInterceptorIfNotExists(name, type);
        } catch (Exception e) {
            throw new WaspInternalException("cannot add interceptor " + name + ": " + e, e);
        }
    }

    public static synchronized void stop() {
        for (int i = modules.size() - 1; i >= 0; i--) modules.get(i).destroy();
        modules.clear();
        if (log4j != null) EventManager.removeListener(log4j);
        log4j = null;
        Wasp.destroy();
    }
}
