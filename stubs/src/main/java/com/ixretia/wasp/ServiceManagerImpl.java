// Stand-in for the server core's service manager: the registry that also receives every server connection,
// finds its endpoint, runs the endpoint's interceptor chain and dispatches to the service.
package com.ixretia.wasp;

import com.garnetor.wasp.server.ServiceConnector;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.InterceptorsImpl;
import com.ixretia.wasp.webservice.RegistryImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.ixretia.wasp.webservice.RawService;

public class ServiceManagerImpl extends RegistryImpl implements ConnectionHandler {

    /** The connector of the endpoint published under exactly this path, or null. */
    public ServiceConnector getConnector(String path) {
        ServiceEndpointImpl e = endpoints.get(path);
        return e == null ? null : new ServiceConnector(e);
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
        return found;
    }

    public void handle(ServerConnection connection) throws IOException {
        ServiceEndpointImpl endpoint = findEndpoint(connection.getURI().getPath());
        if (endpoint == null) {
            error(connection.getOutputMessage(), 404, "Not found: " + connection.getURI().getPath());
            return;
        }
        ServiceInstanceImpl instance = (ServiceInstanceImpl) endpoint.getServiceInstance();
        if (!instance.enter()) {
            error(connection.getOutputMessage(), 503, "Service disabled: " + endpoint.getPath());
            return;
        }
        CurrentImpl.begin(endpoint);
        try {
            InterceptorsImpl chain = (InterceptorsImpl) endpoint.getInterceptors();
            chain.intercept(connection, InterceptorChain.REQUEST);
            if (instance.getService() instanceof RawService) ((RawService) instance.getService()).process(connection);
            else processSoap(endpoint, connection);
            chain.intercept(connection, InterceptorChain.RESPONSE);
        } catch (StopProcessingException e) {
            // an interceptor has answered the request
        } catch (Exception e) {
            error(connection.getOutputMessage(), 500, String.valueOf(e));
        } finally {
            instance.leave();
            CurrentImpl.end();
        }
    }

    /**
     * The SOAP dispatch: serves a request to a published object that is not a RawService. The plain SOAP
     * engine plugs in here.
     */
    protected void processSoap(ServiceEndpointImpl endpoint, Connection connection) throws IOException {
        error(connection.getOutputMessage(), 500, "Not a raw service: " + endpoint.getPath());
    }

    private static void error(OutputMessage out, int status, String message) throws IOException {
        out.setStatusCode(status);
        out.setContentType("text/plain; charset=UTF-8");
        out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
