// Stand-in for the server core's static registry face; hands on to the IRegistry in Context (Wasp.init makes it).
package org.ixretia.wasp.webservice;

import com.garnetor.wsdl.util.WSDLUtil;
import com.ixretia.wasp.webservice.RegistryImpl;

import java.util.Map;

import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;

public class Registry {

    static IRegistry registry() {
        Wasp.init();
        return (IRegistry) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
    }

    /**
     * Publishes the object under the path: a RawService gets each connection, any other object is served by
     * the SOAP dispatch. A path "*suffix" serves every request path that ends with the suffix.
     */
    public static ServiceEndpoint publish(String path, Object service) throws PublishException {
        return registry().publish(path, service);
    }

    /**
     * A client proxy of the interface that calls the service at the URL over SOAP (ServiceClient); the URL of
     * an endpoint's WSDL (<endpoint>/wsdl) names the endpoint by its SOAP address.
     */
    public static Object lookup(String url, Class iface) throws LookupException {
        if (url.endsWith("/wsdl")) url = address(url);
        return ServiceClient.create(url, iface).createProxy(iface);
    }

    /** The first SOAP address of the WSDL's ports; the URL without "/wsdl" where the WSDL can't be read or names none. */
    static String address(String wsdlUrl) {
        try {
            for (Object service : WSDLUtil.readWSDL((String) null, wsdlUrl).getServices().values())
                for (Object port : ((Service) service).getPorts().values())
                    for (Object e : ((Port) port).getExtensibilityElements())
                        if (e instanceof SOAPAddress) return ((SOAPAddress) e).getLocationURI();
        } catch (WSDLException e) {
            // a WSDL behind authentication: its endpoint is the path before "/wsdl"
        }
        return wsdlUrl.substring(0, wsdlUrl.length() - "/wsdl".length());
    }

    /** As lookup(url, iface), the client's context data set from the parameters; wsdlURL is not read. */
    public static Object lookup(String wsdlURL, Class iface, String url, Map params) throws LookupException {
        return ServiceClient.create(url, iface, params).createProxy(iface);
    }

    /** A proxy of the client's service port type. */
    public static Object lookup(ServiceClient client) throws LookupException {
        return client.createProxy(client.getServicePortType());
    }

    public static void unpublish(String path) throws PublishException {
        registry().unpublish(path);
    }

    public static ServiceEndpoint[] getServiceEndpoints() {
        return registry().getServiceEndpoints();
    }

    /** The endpoint published under the path, or null. */
    public static ServiceEndpoint getServiceEndpoint(String path) {
        return registry().getServiceEndpoint(path);
    }

    public static void addListener(ServiceEndpointListener listener) {
        registry().addListener(listener);
    }

    public static void removeListener(ServiceEndpointListener listener) {
        registry().removeListener(listener);
    }

    /** A listener told of each client made from now on (ServiceClient.create, lookup). */
    public static void addListener(ServiceClientListener listener) {
        ((RegistryImpl) registry()).addListener(listener);
    }

    public static void removeListener(ServiceClientListener listener) {
        ((RegistryImpl) registry()).removeListener(listener);
    }
}
