package com.ixretia.wasp.bc;

import com.garnetor.wasp.ClassSpaceHelper;

import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.Credentials;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.admin.PingService;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Clients of a server's system services by name, of the interface version the caller asks for. The server's own
 * version (its ping service's "interface version") picks the convertor: the identity convertor when it is the one
 * asked (the services of <identityConvertor name="main">), else the convertor that maintains the service from the
 * server's version to the one asked. A service no convertor maintains is looked up by its <sysService name="...">
 * entry (its path on the server and interface).
 */
public class SysServices {
    /** Where the server publishes its ping service. */
    private static final String PING_PATH = "/PingService/";

    /** The convertors of older server versions, where they are built. */
    private static final String[] CONVERTOR_CLASSES = {"com.ixretia.wasp.admin.old.DeployServiceConvertor",
            "com.ixretia.wasp.admin.security.SecurityServiceConvertor"};

    private static final SysServices instance = new SysServices();

    private final List convertors = new ArrayList();

    private SysServices() {
        convertors.add(new IdentityConvertor());
        for (int i = 0; i < CONVERTOR_CLASSES.length; i++) {
            try {
                convertors.add(Class.forName(CONVERTOR_CLASSES[i]).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                // not built
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create convertor " + CONVERTOR_CLASSES[i], e);
            }
        }
    }

    public static SysServices getInstance() {
        return instance;
    }

    /** A class of a deployed package, from the package's class space. */
    public Class loadClassFromPackage(String packageName, String className) {
        try {
            return Class.forName(className, true, ClassSpaceHelper.getClassSpace(packageName).getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The interface version of the server at the URL: "X.Y" after "interface version " in its ping text. */
    static String getServerVersion(String url, Map properties) throws LookupException {
        String text = ((PingService) ServiceClient.create(address(url, PING_PATH), PingService.class, properties)
                .createProxy(PingService.class)).getVersion();
        int start = text.indexOf("interface version ");
        if (start < 0) throw new LookupException("No interface version in the server's version " + text);
        start += "interface version ".length();
        int end = start;
        boolean dot = false;
        while (end < text.length() && (Character.isDigit(text.charAt(end)) || (text.charAt(end) == '.' && !dot))) {
            if (text.charAt(end) == '.') dot = true;
            end++;
        }
        return text.substring(start, end);
    }

    /** Whether a convertor maintains the service, of any version. */
    boolean maintains(String sysname) {
        for (int i = 0; i < convertors.size(); i++) {
            Convertor.SysServiceItem[] items = ((Convertor) convertors.get(i)).getMaintainedServiceItems();
            for (int j = 0; items != null && j < items.length; j++) {
                if (items[j].getServiceName().equals(sysname)) return true;
            }
        }
        return false;
    }

    /** The convertor maintaining the service from the source version to the requested one, or null. */
    Convertor getConvertor(String sysname, String sourceVersion, String requestedVersion) {
        for (int i = 0; i < convertors.size(); i++) {
            Convertor convertor = (Convertor) convertors.get(i);
            Convertor.SysServiceItem[] items = convertor.getMaintainedServiceItems();
            for (int j = 0; items != null && j < items.length; j++) {
                if (items[j].getServiceName().equals(sysname) && items[j].getSourceVersion().equals(sourceVersion)
                        && items[j].getTargetVersion().equals(requestedVersion)) return convertor;
            }
        }
        return null;
    }
    /** A <sysService> entry. */
    public interface SysServiceConfig {
        String getPath();

        String getIfaceClass();
    }

    private static SysServiceConfig config(String sysname) throws LookupException {
        Configurable c = Configurator.getConfigurable("sysService", sysname);
        if (c == null) throw new LookupException("Unknown system service " + sysname);
        return (SysServiceConfig) c.narrow(SysServiceConfig.class);
    }

    private static String address(String url, String path) {
        return url.endsWith("/") && path.startsWith("/") ? url + path.substring(1) : url + path;
    }

    public static Object lookup(String url, String sysname, String version) throws LookupException {
        return lookup(url, sysname, version, new HashMap());
    }

    /**
     * A client of the system service at the server's URL, of the requested interface version: through the convertor
     * from the server's version, else of the interface of its <sysService> entry.
     */
    public static Object lookup(String url, String sysname, String version, Map properties) throws LookupException {
        String serverVersion = getServerVersion(url, properties);
        Convertor convertor = instance.getConvertor(sysname, serverVersion, version);
        if (convertor != null) return convertor.lookup(sysname, url, serverVersion, version, properties);
        if (instance.maintains(sysname))
            throw new LookupException("No convertor of " + sysname + " from version " + serverVersion + " to " + version);
        SysServiceConfig c = config(sysname);
        try {
            return lookup(url, sysname, Class.forName(c.getIfaceClass()), version, properties);
        } catch (ClassNotFoundException e) {
            throw new LookupException("No interface of system service " + sysname, e);
        }
    }

    public static Object lookup(String url, String sysname, Class iface, String version, Map properties) throws LookupException {
        return ServiceClient.create(address(url, config(sysname).getPath()), iface, properties).createProxy(iface);
    }

    private static ServiceClient client(Object api) {
        return ((IRegistry) Context.getInstance("org.ixretia.wasp.webservice.IRegistry")).getServiceClient(api);
    }

    public static void setCredentials(Object api, Credentials[] credentials) {
        if (api instanceof Converted) {
            ((Converted) api).setCredentials(credentials);
            return;
        }
        WaspSecurity.setCredentials(client(api), credentials);
    }

    public static void setInitiatingProvider(Object api, String provider) throws NoSuchProviderException {
        if (api instanceof Converted) {
            ((Converted) api).setInitiatingProvider(provider);
            return;
        }
        WaspSecurity.setInitiatingProvider(client(api), provider);
    }

    /**
     * The authentication mechanisms the system service's endpoint accepts. The endpoint is looked up among those
     * published in this process.
     */
    public static String[] getAnRequirementsForEndpoint(String url, String sysname) throws WebServiceLookupException {
        String path;
        try {
            path = config(sysname).getPath();
        } catch (LookupException e) {
            throw new WebServiceLookupException(e.getMessage(), e);
        }
        ServiceEndpoint endpoint = Registry.getServiceEndpoint(path);
        if (endpoint == null && path.endsWith("/")) endpoint = Registry.getServiceEndpoint(path.substring(0, path.length() - 1));
        if (endpoint == null && path.endsWith("/")) endpoint = Registry.getServiceEndpoint(path + "*"); // a service of a path space
        if (endpoint == null) throw new WebServiceLookupException("System service " + sysname + " is not published at " + address(url, path), null);
        String[] providers = WaspSecurity.getAcceptingProviders(endpoint.getContext());
        return providers == null ? new String[0] : providers;
    }
}
