// Stand-in for the server core's HTTP client connection: the request is the output message; the response is read
// when the input message is first used, after the (possibly wrapped) output message is closed.
package com.garnetor.transport.http.client;

import com.garnetor.transport.util.SocketEx;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;

/**
 * getInputMessage creates its HttpResponse once. The response overrides finishRequest to close
 * whatever output message is currently set, instead of finishing the original request.
 * setInputMessage replaces that response.
 */
public class HttpConnection implements ClientConnection {
    private final SocketEx socket;
    private final URI endpoint;
    private final TransportMethod method;
    private final HttpRequest request;
    private OutputMessage out;
    private InputMessage in;

    public HttpConnection(SocketEx socket, URI endpoint, TransportMethod method, boolean requestChunking) throws IOException {
        this.socket = socket;
        this.endpoint = endpoint;
        this.method = method;
        request = newHttpRequest(socket, endpoint, method, requestChunking, true);
        out = request;
    }

    protected HttpRequest newHttpRequest(SocketEx socket, URI endpoint, TransportMethod method, boolean chunking,
                                         boolean checkResponse) throws IOException {
        return new HttpRequest(socket, endpoint, method, chunking, checkResponse);
    }

    public void setTimeout(int millis) throws IOException { socket.setSoTimeout(millis); }

    public URI getURI() { return endpoint; }

    public TransportMethod getMethod() { return method; }

    public OutputMessage getOutputMessage() { return out; }

    public void setOutputMessage(OutputMessage message) { out = message; }

    public InputMessage getInputMessage() {
        if (in == null) in = new HttpResponse(socket, request, true) {
            protected void finishRequest() throws IOException {
                out.close();
            }
        };
        return in;
    }

    public void setInputMessage(InputMessage message) { in = message; }
}
