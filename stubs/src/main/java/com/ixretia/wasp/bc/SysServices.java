// Stand-in for the server core's system services: clients of a server's management services by system name. The
// names are the <sysService name="..."> entries of wasp/conf (their path on the server and interface).
package com.ixretia.wasp.bc;

import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.Credentials;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

public class SysServices {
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

    /** A client of the system service at the server's URL, of the service's own interface. */
    public static Object lookup(String url, String sysname, String version, Map properties) throws LookupException {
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
        WaspSecurity.setCredentials(client(api), credentials);
    }

    public static void setInitiatingProvider(Object api, String provider) throws NoSuchProviderException {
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
