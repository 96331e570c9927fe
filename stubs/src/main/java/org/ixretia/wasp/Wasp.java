// Stand-in for the server core's runtime entry point: init() reads the server home (property wasp.location,
// default wasp/) and registers the core objects in Context, startServer(url) starts the transport listening on
// the URL, destroy() stops everything.
package org.ixretia.wasp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import com.garnetor.config.xml.XMLConfigurator;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.ContextAccess;

public class Wasp implements IWasp {
    private static Map<String, Object> initialArguments;
    private static String location;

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
    }

    /** Starts the runtime (init() first when needed) and a listener on the URL, e.g. http://localhost:6060. */
    public static synchronized void startServer(String url) {
        init();
        throw new UnsupportedOperationException("the transports come with the next step");
    }

    /** Stops the listeners and the timer and forgets every registered object. */
    public static synchronized void destroy() {
        if (location == null) return;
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

    public boolean isWsiCompliant() {
        return Boolean.parseBoolean((String) getInitialArguments().get("wasp.wsi.compliant"));
    }
}
