// Stand-in for the server core's service manager: the registry that also receives every server connection,
// finds its endpoint, runs the endpoint's interceptor chain and dispatches to the service.
package com.ixretia.wasp;

import com.garnetor.wasp.server.ServiceConnector;
import com.garnetor.wasp.server.DisabledServiceException;
import com.garnetor.wasp.soap.SOAPEngine;
import com.garnetor.wasp.soap.WSDLGenerator;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.InterceptorsImpl;
import com.ixretia.wasp.webservice.RegistryImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.ServiceState;

public class ServiceManagerImpl extends RegistryImpl implements ConnectionHandler {

    /** Set by an interceptor that has answered the request itself (e.g. with an authentication challenge). */
    public static final ThreadLocal faultGenerated = new ThreadLocal();

    /** The connector of the endpoint published under exactly this path, or null. */
    public ServiceConnector getConnector(String path) {
        ServiceEndpointImpl e = endpoints.get(path);
        return e == null ? null : new ServiceConnector(e);
    }

    /** The WSDL of the endpoint, with its address at serviceURIPrefix; see the five-argument form. */
    public Definition getDefinition(ServiceConnector connector, String serviceURIPrefix, boolean generate)
            throws DisabledServiceException, WSDLException {
        return getDefinition(connector, serviceURIPrefix, generate, false, false);
    }

    /**
     * The WSDL generated from the service type of the endpoint's object (SOAPEngine), with its address at
     * the endpoint's service URL, else serviceURIPrefix, else the path; null for a RawService.
     */
    public Definition getDefinition(ServiceConnector connector, String serviceURIPrefix, boolean generate,
            boolean allHeaders, boolean wsdlUriNotUsed) throws DisabledServiceException, WSDLException {
        ServiceEndpointImpl e = connector.getServiceEndpoint();
        if (e.getServiceInstance().getState() == ServiceState.DISABLED)
            throw new DisabledServiceException("Service disabled: " + e.getPath());
        Object service = ((ServiceInstanceImpl) e.getServiceInstance()).getService();
        if (service instanceof RawService) return null;
        Class type = SOAPEngine.serviceType(service.getClass());
        String location = e.getServiceURL() != null ? e.getServiceURL() : serviceURIPrefix != null ? serviceURIPrefix : e.getPath();
        Definition def = WSDLGenerator.generate(type, location);
        // files beside a generated WSDL are looked up beside the service type on the class path
        def.setDocumentBaseURI("resource:" + type.getName().replace('.', '/') + ".wsdl");
        return def;
    }

    /**
     * The endpoint serving a request path: the one published under the path, else the longest "*suffix"
     * endpoint whose suffix ends the path (e.g. "*&#47;wsdl"), else the longest "prefix*" endpoint.
     */
    public ServiceEndpointImpl findEndpoint(String path) {
        ServiceEndpointImpl found = endpoints.get(path);
        if (found != null) return found;
        int best = -1;
        for (ServiceEndpointImpl e : endpoints.values()) {
            String p = e.getPath();
            if (p.startsWith("*") && path.endsWith(p.substring(1)) && path.length() > p.length() - 1 && p.length() > best) {
                found = e;
                best = p.length();
            }
        }
        if (found != null) return found;
        for (ServiceEndpointImpl e : endpoints.values()) {
            String p = e.getPath();
            if (p.endsWith("*") && path.startsWith(p.substring(0, p.length() - 1)) && p.length() > best) {
                found = e;
                best = p.length();
            }
        }
        // a file beside an endpoint's WSDL (<endpoint>/name.xsd) is served by the WSDL service
        if (found == null && endpoints.containsKey("*/wsdl"))
            for (ServiceEndpointImpl e : endpoints.values())
                if (!e.getPath().startsWith("*") && path.startsWith(e.getPath().endsWith("/") ? e.getPath() : e.getPath() + "/"))
                    return endpoints.get("*/wsdl");
        return found;
    }

    public void handle(ServerConnection connection) throws IOException {
        ServiceEndpointImpl endpoint = findEndpoint(connection.getURI().getPath());
        // "<endpoint>?debug" is the endpoint's debug view, like "<endpoint>/debug"
        if (endpoint != null && "debug".equals(connection.getURI().getQuery()) && endpoints.containsKey("*/debug"))
            endpoint = endpoints.get("*/debug");
        // "<endpoint>?select=session_manager" is served by the SPKM session manager ("*/session_manager") for the endpoint
        ServiceEndpointImpl target = null;
        if (endpoint != null && "select=session_manager".equals(connection.getURI().getQuery()) && endpoints.containsKey("*/session_manager")) {
            target = endpoint;
            endpoint = endpoints.get("*/session_manager");
        }
        if (endpoint == null) {
            error(connection.getOutputMessage(), HttpURLConnection.HTTP_NOT_FOUND, "Not found: " + connection.getURI().getPath());
            return;
        }
        ServiceInstanceImpl instance = (ServiceInstanceImpl) endpoint.getServiceInstance();
        if (!instance.enter()) {
            error(connection.getOutputMessage(), HttpURLConnection.HTTP_UNAVAILABLE, "Service disabled: " + endpoint.getPath());
            return;
        }
        CurrentImpl.begin(endpoint);
        try {
            if (target != null)
                Current.getCallContext().getContextData().put(org.garnetor.webservice.CallContext.PARAMETER_HANDLER_WS_CONTEXT, target.getContext());
            InterceptorsImpl chain = (InterceptorsImpl) endpoint.getInterceptors();
            chain.intercept(connection, InterceptorChain.REQUEST);
            if (raw(instance.getService(), connection)) ((RawService) instance.getService()).process(connection);
            else processSoap(endpoint, connection);
            chain.intercept(connection, InterceptorChain.RESPONSE);
        } catch (StopProcessingException e) {
            // an interceptor has answered the request
        } catch (Exception e) {
            error(connection.getOutputMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, String.valueOf(e));
        } finally {
            // the call ends with its messages: closed while its context is current
            if (connection.getInputMessage() != null) connection.getInputMessage().close();
            connection.getOutputMessage().close();
            instance.leave();
            CurrentImpl.end();
        }
    }

    /** A RawService serves the request itself, but for a SOAP POST when it also offers a service interface. */
    private static boolean raw(Object service, Connection connection) {
        return service instanceof RawService && !(connection.getMethod() == TransportMethod.POST
                && SOAPEngine.serviceType(service.getClass()).isInterface());
    }

    /**
     * The SOAP dispatch: serves a request to a published object that is not a RawService. The plain SOAP
     * engine plugs in here.
     */
    protected void processSoap(ServiceEndpointImpl endpoint, Connection connection) throws IOException {
        Current.getCallContext().getContextData().put(CallContext.TRANSPORT_CONNECTION, connection);
        if (SOAPEngine.xmlService(((ServiceInstanceImpl) endpoint.getServiceInstance()).getService())) SOAPEngine.processXML(endpoint, connection);
        else SOAPEngine.process(((ServiceInstanceImpl) endpoint.getServiceInstance()).getService(), endpoint.getHeaderProcessors(), connection);
    }

    private static void error(OutputMessage out, int status, String message) throws IOException {
        out.setStatusCode(status);
        out.setContentType("text/plain; charset=UTF-8");
        out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
