package com.ixretia.wasp.core;

import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.wasp.server.PingServiceImpl;
import com.ixretia.wasp.monitoring.log4j.Log4JAdapter;
import com.ixretia.wasp.admin.interceptor.DataThroughputInterceptor;
import com.ixretia.wasp.admin.interceptor.MsgSizeCheckerInterceptor;
import com.ixretia.wasp.admin.interceptor.PerformanceInterceptor;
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
        load(new com.ixretia.wasp.lb_cookies_interceptor.LbModule(), "LbModule");
        // monitoring: the log4j adapter (<loggerListener name="log4j">) writes the events EventManager fires
        Configurable monitoring = Configurator.getConfigurable("loggerListener", "log4j");
        if (monitoring != null) {
            log4j = new Log4JAdapter();
            log4j.init(monitoring);
            EventManager.addListener(log4j);
        }
        // (3) interceptors: InterceptorRepository (Context) addInterceptor(name, instance)
        InterceptorRepository interceptors = (InterceptorRepository) Context.getInstance(InterceptorRepository.class.getName());
        interceptors.addInterceptor("performanceInterceptor", new PerformanceInterceptor());
        interceptors.addInterceptor("dataThroughputInterceptor", new DataThroughputInterceptor());
        interceptors.addInterceptor("msgSizeCheckerInterceptor", new MsgSizeCheckerInterceptor());
        // (4) services: Registry.publish(path, service)
        for (Module m : modules) m.init();
        Registry.publish("/PingService/", new PingServiceImpl());
        Registry.publish("/invocationConsole", new ConsoleRawService());
        // the Administration Console, where the server home configures it (wasp/conf/console.xml)
        if (Configurator.getConfigurable("ServiceInstance", "/admin/console") != null)
            Registry.publish("/admin/console", new com.ixretia.wasp.management.console.web.ConsoleRawService());
        Registry.publish("/internal/jta-dl", new com.ixretia.wasp.jta.JTAServiceImpl());
        Registry.publish("/internal/jta", new com.ixretia.wasp.jta.JTAServiceImpl());
        Registry.publish("/admin/AdminService", new AdminServiceImpl());
        // (5) listen
        Wasp.startServer(url);
    }

    static void load(Module module, String name) throws WaspInternalException {
        Configurable c = Configurator.getConfigurable("module", name);
        module.load(c != null ? c : Configurator.newRuntimeConfigurable());
        modules.add(module);
    }

    public static synchronized void stop() {
        for (int i = modules.size() - 1; i >= 0; i--) modules.get(i).destroy();
        modules.clear();
        if (log4j != null) EventManager.removeListener(log4j);
        log4j = null;
        Wasp.destroy();
    }
}
